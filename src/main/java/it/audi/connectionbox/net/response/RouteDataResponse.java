/*
 * Reply type whose success flag comes from BaseResponse's GsonBaseResp parse, tagged with apidNum
 * 104.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;

public class RouteDataResponse extends BaseResponse {
	
	public RouteDataResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService, 104);
	}
}
