/*
 * Posts a recorded route to /route/xy as JSON. The track coordinates are sent as given, and the
 * POIs are reduced to their coordinates in the same order.
 */
package it.audi.connectionbox.net.request;

import it.audi.connectionbox.Constants;
import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.data.gson.GsonXY;

import java.util.ArrayList;
import java.util.List;

public class RouteXYRequest extends BaseRequest {

    public RouteXYRequest(String username, String displayName,List<Coord> listCoord, List<POI> listPOI, long duration) {
        super();
        List<Coord> listPOICoord  = new ArrayList<Coord>();
        // A null or empty POI list yields an empty coordinate list rather than null.
        if ( listPOI != null && listPOI.size() > 0 )
            for ( int i=0; i<listPOI.size(); i++) {
                listPOICoord.add(new Coord(listPOI.get(i).getLat(),listPOI.get(i).getLng()));
            }
        init(new GsonXY(username,displayName, listCoord,listPOICoord,duration));
    }

    private void init(GsonXY gXY) {
        setEndpoint("/route/xy");
        String jsonRequest = Constants.gsonb.create().toJson(gXY);
        sendPostData(jsonRequest);
    }
}
