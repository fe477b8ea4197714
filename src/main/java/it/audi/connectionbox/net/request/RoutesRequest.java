/*
 * Builds queries on the /routes endpoints. The first constructor handles only getType 0 and adds
 * no offset. The others choose the path and parameters by getType in init, always add offset, and
 * add coordinates when useGps is set. Every constructor ends up adding the username and display
 * name from the DataModel singleton.
 */
package it.audi.connectionbox.net.request;

import android.text.TextUtils;

import it.audi.connectionbox.DataModel;

public class RoutesRequest extends BaseRequest {

    private boolean useGps;

    public RoutesRequest( String serverId, String username, int getType,
                          boolean useGps, double locLat, double locLng ) {
        super();
        this.useGps = useGps;
        // For any other getType no endpoint is set, but the user parameters are still added.
        if ( getType == 0 ) {
            setEndpoint("/routes" + (TextUtils.isEmpty(serverId) ? "" : "/" + serverId));
            if ( this.useGps ) {
                addCoordinates(locLat,locLng);
            }
        }
        addUsername();
    }

    public RoutesRequest( int offset, String serverId, int getType, boolean useGps, double locLat, double locLng, String region ) {
        super();
        // printRequestURI is an inherited flag; within this class only this constructor family
        // sets it.
        printRequestURI = true;
        this.useGps = useGps;
        init(offset, serverId, getType, region);
        if (this.useGps) {
            addCoordinates(locLat, locLng);
        }
    }

    public RoutesRequest( int offset, String serverId, int getType, boolean useGps, double locLat, double locLng ) {
        this(offset, serverId, getType, useGps, locLat, locLng, null);
    }

    /**
     * For example, getType 2 with serverId "abc", a null region and offset 20 gives /routes with
     * search=abc, offset=20 and the user parameters. getType 4 adds channelId only when GPS is
     * off, and any unlisted type sets no endpoint.
     */
    private void init( int offset, String serverId, int getType, String region ) {
        if (getType == -1 ) {
            setEndpoint("/routes");
        } else if (getType == 1) {
            setEndpoint("/routes/" + serverId);
        } else if (getType == 2) {
            setEndpoint("/routes");
            if ( region != null )
                addRequestParam("region",region);
            if ( serverId != null ) {
                addRequestParam("search",serverId);
            }
        } else if (getType == 4) {
            setEndpoint("/routes");
            if ( !useGps )
                addRequestParam("channelId",serverId);
        }
        addRequestParam("offset", String.valueOf(offset));
        addUsername();
    }

    private void addCoordinates(double lat, double lng) {
        addRequestParam("lat", String.valueOf(lat));
        addRequestParam("lng", String.valueOf(lng));
    }

    private void addUsername() {
        addRequestParam("username", DataModel.getInstance().getX2TVUsername());
        addRequestParam("audiuser", DataModel.getInstance().getDisplayName());
    }
}
