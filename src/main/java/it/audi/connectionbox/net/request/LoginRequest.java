/*
 * Builds the login request: the username and password are wrapped in a GsonLogin, serialised to
 * JSON with the shared Gson builder and posted to /login.
 */
package it.audi.connectionbox.net.request;

import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.gson.GsonLogin;

public class LoginRequest extends BaseRequest {

    public LoginRequest(String username, String passwd) {
        super();
        init(new GsonLogin(username, passwd));
    }

    private void init(GsonLogin gLogin) {
        setEndpoint("/login");
        String jsonRequest = Constants.gsonb.create().toJson(gLogin);
        sendPostData(jsonRequest);
    }
}
