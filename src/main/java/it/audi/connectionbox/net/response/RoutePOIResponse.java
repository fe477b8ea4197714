/*
 * Reply type whose success flag comes from BaseResponse's GsonBaseResp parse, tagged with apidNum
 * 103.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;

public class RoutePOIResponse extends BaseResponse {

	public RoutePOIResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService, 103);
	}
}
