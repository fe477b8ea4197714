/*
 * Reply type whose success flag comes from BaseResponse's GsonBaseResp parse, tagged with apidNum
 * 102.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;

public class RouteXYResponse extends BaseResponse {
	
	public RouteXYResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService, 102);
	}
}
