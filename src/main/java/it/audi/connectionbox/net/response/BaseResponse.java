/*
 * Common parent of the reply types. handleResponse decodes the body as GsonBaseResp to set the
 * success flag, logs it, then forwards the raw bytes to Response.handleResponse. Subclasses that
 * parse their own body either set success themselves or use a separate status field. They then
 * call this method with null so the body is not parsed twice.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.lorvozo.android.net.engine.Response;
import com.google.gson.Gson;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.gson.GsonBaseResp;

public abstract class BaseResponse extends Response {

	/**
	 * Stays false until a parsed body reports success. It also stays false when data is null.
	 */
	protected boolean success = false;

	public boolean isSuccess() {
		return success;
	}
	
	public BaseResponse(AbstractNetworkService mNetworkService, int apidNum) {
		super(mNetworkService, apidNum);
	}

	public BaseResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService);
	}

	@Override
	public void handleResponse(byte[] data, String contentType) 
	{
		// STORE RESPONSE DATA IN EACH PARSER
		if (data != null)
		{
			String dataString = new String(data);
			
			AudiConnectionBoxApplication.log.d(this, "handleResponse data: " +  dataString);
			
			Gson gson = Constants.gsonb.create();			
			GsonBaseResp base = gson.fromJson(dataString, GsonBaseResp.class);
			
			this.success = base.isSuccess();
			
			AudiConnectionBoxApplication.log.d(this, "handleResponse isSuccess: " +  this.success);
			
		}
		else
			AudiConnectionBoxApplication.log.d(this, "handleResponse data null");
			
		super.handleResponse(data, contentType);
	}
}
