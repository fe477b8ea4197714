/*
 * Parses the login reply into success, access level, eui, x2tv username and display name. It also
 * gathers the reply's Set-Cookie headers into one string for getCookieHeaders. Parsing happens in
 * handleResponse, so each getter returns its default until then. The base chain is then called
 * with null so the body is not decoded a second time.
 */
package it.audi.connectionbox.net.response;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.google.gson.Gson;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.gson.GsonLoginResp;

import org.apache.http.Header;

public class LoginResponse extends BaseResponse {
		
	/**
	 * Stays -1 until a reply body has been parsed.
	 */
	private int accessLevel = -1; 
	private String eui;
	private String x2tvUsername;
	private String displayName;
	/**
	 * Stays null if handleResponse got no data. Otherwise it starts empty and gains one value per
	 * Set-Cookie header.
	 */
	private String cookieHeaders;
	
	public LoginResponse(AbstractNetworkService mNetworkService) {
		super(mNetworkService, 100);
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public String getEui() {
		return eui;
	}

	public String getX2tvUsername() {
		return x2tvUsername;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void handleResponse(byte[] data, String contentType) 
	{
		// STORE RESPONSE DATA IN EACH PARSER
		if (data != null)
		{
			Gson gson = Constants.gsonb.create();			
			GsonLoginResp gLogin = gson.fromJson(new String(data), GsonLoginResp.class);
			
			this.success = gLogin.isSuccess();
			this.accessLevel = gLogin.getAccessLevel();
			this.eui = gLogin.getEui();
			this.x2tvUsername = gLogin.getX2TVUsername();
			this.displayName = gLogin.getDisplayName(); 
			
			AudiConnectionBoxApplication.log.d(this, "handleResponse data: " +  new String(data));
			AudiConnectionBoxApplication.log.d(this, "handleResponse gLogin: " +  gLogin);
			
			// Collect all Set-Cookie values, each terminated by ';'
			cookieHeaders = "";
			Header[] headerList = this.getResponseHeaders();
			if(headerList != null) {
				for (Header header : headerList) {
					// Header names are compared case-sensitively. Two headers with values a=1 and
					// b=2 give "a=1;b=2;".
					if (header.getName().equals("Set-Cookie"))
						cookieHeaders += header.getValue() + ";";
				}				
			}
				
		}
		
		super.handleResponse(null, contentType);
	}

	public String getCookieHeaders() {
		return cookieHeaders;
	}

	
}
