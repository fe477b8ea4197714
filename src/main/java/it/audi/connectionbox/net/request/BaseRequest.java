/*
 * Base for the app's server requests. Its constructor applies the shared host, port and user agent
 * before the subclass constructor sets the endpoint and body.
 */
package it.audi.connectionbox.net.request;

import com.lorvozo.android.net.engine.Request;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;

public abstract class BaseRequest extends Request {

    public BaseRequest() {
        super();
        setConf();
    }

    @Override
    public void setEndpoint(String endpoint) {
        // Concatenating with "" turns a null endpoint into the text "null".
        super.setEndpoint("" + endpoint);
    }

    private void setConf() {
        setHost(Constants.Net.HOST);
        setPort(Constants.Net.PORT);
        setUserAgent(AudiConnectionBoxApplication.getInstance().getUserAgent());
    }

    protected void sendPostData (String data) {
        // only the size is logged: the body may carry credentials
        AudiConnectionBoxApplication.log.d(this, "POST DATA: " + data.length() + " chars");
        // Marks the body as JSON; the bytes are encoded with the platform default charset.
        setPostContentType("application/json");
        setPostData(data.getBytes());
    }

}
