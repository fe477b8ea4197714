/*
 * Parses the routes reply into a Routes object taken from GsonRoutesResp.getChannels, and sets the
 * inherited success flag. Both are read after handleResponse has run.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.google.gson.Gson;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.Routes;
import it.audi.connectionbox.data.gson.GsonRoutesResp;

public class RoutesResponse extends BaseResponse {

	/**
	 * Null until a non-null body has been parsed.
	 */
	private Routes routeList;
	
	public RoutesResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService, 101);
	}
	
	public Routes getRouteList() {
		return routeList;
	}

	@Override
	public void handleResponse(byte[] data, String contentType) 
	{
		// STORE RESPONSE DATA IN EACH PARSER
		if (data != null)
		{
			
			Gson gson = Constants.gsonb.create();			
			GsonRoutesResp gRoutes = gson.fromJson(new String(data), GsonRoutesResp.class);
			
			this.success = gRoutes.isSuccess();
			
			this.routeList = gRoutes.getChannels();
			
			AudiConnectionBoxApplication.log.d(this, "handleResponse data: " +  new String(data));
		}
		
		// Null is passed up so BaseResponse does not decode the body again and overwrite the
		// success value set here.
		super.handleResponse(null, contentType);
	}
}
