/*
 * The service wraps every request in this task: each constructor forwards to BaseHttpTask and then
 * calls init, which adds HTTP 201 Created to the status codes treated as success.
 */
package it.audi.connectionbox.net;

import com.lorvozo.android.net.engine.BaseHttpTask;
import com.lorvozo.android.net.engine.Request;
import com.lorvozo.android.net.engine.Response;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseTask extends BaseHttpTask {

    public BaseTask(Request request) {
        super(request);
        init();
    }

    public BaseTask(Request request, Response response) {
        super(request, response);
        init();
    }

    public BaseTask(Request request, Response response, DefaultHttpClient defaultHttpClient) {
        super(request, response, defaultHttpClient);
        init();
    }

    private void init(){
    	
    	addOkStatusCode(HttpStatus.SC_CREATED);
    }

}
