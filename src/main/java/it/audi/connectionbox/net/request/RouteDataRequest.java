/*
 * Builds the route data request: the username, time reference and Data object are wrapped in a
 * GsonData, serialised to JSON with the shared Gson builder and posted to /route/data.
 */
package it.audi.connectionbox.net.request;

import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.data.gson.GsonData;

public class RouteDataRequest extends BaseRequest {

    public RouteDataRequest(String username, String mainPublishestTimeReference, Data data) {
        super();
        init(new GsonData(username, mainPublishestTimeReference, data));
    }

    private void init(GsonData gData) {
        setEndpoint("/route/data");
        String jsonRequest = Constants.gsonb.create().toJson(gData);
        sendPostData(jsonRequest);
    }
}
