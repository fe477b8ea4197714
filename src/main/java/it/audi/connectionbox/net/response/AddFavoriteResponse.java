/*
 * Turns the JSON reply to an add-favourite call into a channel id and an operation status, which
 * getChId and isStatus return after handleResponse has run.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.google.gson.Gson;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.gson.GsonFavouriteResp;

public class AddFavoriteResponse extends BaseResponse {

	private String chId;
	private boolean status;
	
	public AddFavoriteResponse(AbstractNetworkService mNetworkService) {
		// Passes 105 as this reply's apidNum.
		super(mNetworkService, 105);
	}

	public String getChId() {
		return chId;
	}

	public boolean isStatus() {
		return status;
	}

	@Override
	public void handleResponse(byte[] data, String contentType) 
	{
		// STORE RESPONSE DATA IN EACH PARSER
		if (data != null)
		{
			AudiConnectionBoxApplication.log.d(this, "handleResponse data: " +  new String(data));
			
			String dataString = new String(data);
			Gson gson = Constants.gsonb.create();			
			GsonFavouriteResp favorite = gson.fromJson(dataString, GsonFavouriteResp.class);
				
			this.status = favorite.isOperationSuccess();
			this.chId = favorite.getChannelId();
			
		}
		
		// Null is passed up so BaseResponse skips its own GsonBaseResp parse and only logs.
		// isStatus, not isSuccess, carries this reply's outcome.
		super.handleResponse(null, contentType);
	}
}
