/*
 * Builds a request for the add-favourite endpoint with the given id appended to the path.
 */
package it.audi.connectionbox.net.request;

public class AddFavoriteRequest extends BaseRequest {
    public AddFavoriteRequest(String id) {
        super();
        setEndpoint("/add/favourite/" + id);
    }
}
