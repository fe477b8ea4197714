/*
 * Builds a request for the remove-favourite endpoint with the given id appended to the path.
 */
package it.audi.connectionbox.net.request;

public class RemoveFavoriteRequest extends BaseRequest {
    public RemoveFavoriteRequest(String id) {
        super();
        setEndpoint("/remove/favourite/" + id);
    }
}
