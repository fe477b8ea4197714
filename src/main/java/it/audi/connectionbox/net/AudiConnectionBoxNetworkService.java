/*
 * Shared client for the backend. Each public request method checks connectivity, builds a request
 * and a matching response object, wraps them in a BaseTask and queues it with the inherited
 * engine. When a task ends, the inner notifications handler switches on the response id, updates
 * DataModel for login and reports each outcome to the activity's handler as a message code. With
 * no connection, code 210 is sent at once and nothing is queued. The route uploads read the
 * username and display name that a successful login stores in DataModel.
 */
package it.audi.connectionbox.net;

import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.lorvozo.android.net.engine.Response;
import com.lorvozo.android.util.NetworkConnectionInfo;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.net.request.AddFavoriteRequest;
import it.audi.connectionbox.net.request.BaseRequest;
import it.audi.connectionbox.net.request.LoginRequest;
import it.audi.connectionbox.net.request.RemoveFavoriteRequest;
import it.audi.connectionbox.net.request.RouteDataRequest;
import it.audi.connectionbox.net.request.RoutePOIMultipartRequest;
import it.audi.connectionbox.net.request.RouteXYRequest;
import it.audi.connectionbox.net.request.RoutesRequest;
import it.audi.connectionbox.net.response.AddFavoriteResponse;
import it.audi.connectionbox.net.response.LoginResponse;
import it.audi.connectionbox.net.response.RemoveFavoriteResponse;
import it.audi.connectionbox.net.response.RouteDataResponse;
import it.audi.connectionbox.net.response.RoutePOIResponse;
import it.audi.connectionbox.net.response.RouteXYResponse;
import it.audi.connectionbox.net.response.RoutesResponse;

import java.util.List;

public class AudiConnectionBoxNetworkService extends AbstractNetworkService {

	/**
	 * The single instance; destroy clears it, so getInstance then builds a new service with a new
	 * notifications handler.
	 */
	private static AudiConnectionBoxNetworkService instance;
	/**
	 * Receives outcome codes; while it is null, every outcome message is dropped, including the
	 * 210 offline notice.
	 */
	private Handler activityNotificationHandler;

	public static AudiConnectionBoxNetworkService getInstance() {

		if (instance == null){
			instance = new AudiConnectionBoxNetworkService();
		}

		return instance;
	}

	/**
	 * Private, so instances come only from getInstance; it registers the handler that receives
	 * task results.
	 */
	private AudiConnectionBoxNetworkService() {
		setNotificationHandler(new AudiConnectionBoxServiceNotificationsHandler());
	}

	@Override
	public void destroy() {
		instance = null;
	}

	public void setActivityNotificationHandler(Handler activityNotificationHandler) {
		this.activityNotificationHandler = activityNotificationHandler;
	}

	/**
	 * A constant suffix is appended to the password before it is digested, and only that digest
	 * and the plain username are sent. The username digest is computed only for the log line.
	 * Results arrive in taskExecuted case 100 or in taskFailed.
	 */
	public void requestLogin(String username, String password) {

		if (checkConnection()) {

			password = password + "lUtuPs5L2";

			String userHash = CryptoUtils.digest(new byte[][]{username.getBytes()});

			String passwordHash = CryptoUtils.digest(new byte[][]{password.getBytes()});

			AudiConnectionBoxApplication.log.d(this, "requestLogin username: " + username + " md5Username: " + userHash);

			LoginRequest request = new LoginRequest(username, passwordHash);

			LoginResponse response = new LoginResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);

		}

	}

	/**
	 * Route list query, answered with 202 and the route list in obj, or with 203. This overload
	 * adds onlyid; the next one omits it, and the one after takes a channel id chid instead of the
	 * numeric offset.
	 */
	public void requestRoutes(int offset, String gpsLatLon, int score, boolean mine, double lat, double lon, String onlyid) {

		if (checkConnection()) {

			AudiConnectionBoxApplication.log.d(this, "requestRoutes offset: " + offset + " value: " + gpsLatLon + " type: " + score + " region: " + onlyid);

			RoutesRequest request = new RoutesRequest(offset, gpsLatLon, score, mine, lat, lon, onlyid);

			RoutesResponse response = new RoutesResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);

		}

	}

	public void requestRoutes(int offset, String gpsLatLon, int score, boolean mine, double lat, double lon) {

		if (checkConnection()) {

			AudiConnectionBoxApplication.log.d(this, "requestRoutes offset: " + offset + " value: " + gpsLatLon + " type: " + score);

			RoutesRequest request = new RoutesRequest(offset, gpsLatLon, score, mine, lat, lon);

			RoutesResponse response = new RoutesResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);

		}

	}

	public void requestRoutes(String chid, String gpsLatLon, int score, boolean mine, double lat, double lon) {

		if (checkConnection()) {
			
			AudiConnectionBoxApplication.log.d(this, "requestRoutes lastChannelId: " + chid + " value: " + gpsLatLon + " type: " + score);

			RoutesRequest request = new RoutesRequest(chid, gpsLatLon, score, mine, lat, lon);

			RoutesResponse response = new RoutesResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);

		}

	}

	/**
	 * Fetches a page with no position filter: empty gpsLatLon, score -1, mine false and
	 * coordinates 0, 0.
	 */
	public void requestRoutes(int offset) {
		requestRoutes(offset, "", -1, false, 0, 0);
	}

	/**
	 * Uploads the track and POIs with minV under the username and display name from the last
	 * login, which are empty strings after a rejected login. The outcome is 204 or 205.
	 */
	public void sendXY(List<Coord> listCoord, List<POI> listPOI, long minV) {

		if (checkConnection()) {

			String username = DataModel.getInstance().getX2TVUsername();
			String displayName = DataModel.getInstance().getDisplayName();

			RouteXYRequest request = new RouteXYRequest(username, displayName, listCoord, listPOI, minV);

			RouteXYResponse response = new RouteXYResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);
		}

	}

	/**
	 * The POI goes out as a multipart request held through the BaseRequest type; the outcome is
	 * 206 or 207.
	 */
	public void sendPOI(POI poi) {

		if (checkConnection()) {

			String username = DataModel.getInstance().getX2TVUsername();

			AudiConnectionBoxApplication.log.d(this, "sendPOI username: " + username + " poi: " + poi);

			BaseRequest  request = new RoutePOIMultipartRequest(username, poi);


			RoutePOIResponse response = new RoutePOIResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);
		}

	}

	/**
	 * Sends route data for channel chid; the outcome is 208 or 209.
	 */
	public void sendData(String chid, Data data) {

		if (checkConnection()) {

			String username = DataModel.getInstance().getX2TVUsername();

			AudiConnectionBoxApplication.log.d(this, "sendData username: " + username + " data: " + data);

			
			RouteDataRequest request = new RouteDataRequest(username, chid, data);

			RouteDataResponse response = new RouteDataResponse(this);

			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);

		}

	}


	/**
	 * A favorite change reports 211 with the channel id in obj on success and 212 otherwise;
	 * removeFavorite works the same way with 213 and 214.
	 */
	public void addFavorite(String channelId){
		
		if (checkConnection()) {
			AudiConnectionBoxApplication.log.d(this, "Add Favorite id: " + channelId);
			
			AddFavoriteRequest request = new AddFavoriteRequest(channelId);
			AddFavoriteResponse response = new AddFavoriteResponse(this);
			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);
		}
		
	}
	
	public void removeFavorite(String channelId){
		
		if (checkConnection()) {
			AudiConnectionBoxApplication.log.d(this, "Remove Favorite id: " + channelId);
			
			RemoveFavoriteRequest request = new RemoveFavoriteRequest(channelId);
			RemoveFavoriteResponse response = new RemoveFavoriteResponse(this);
			BaseTask task = new BaseTask(request, response);
			enqueueTask(task);
		}
		
	}


	/**
	 * Every request passes this check; without a connection it sends 210 to the activity and
	 * returns false, so the caller queues nothing.
	 */
	private boolean checkConnection() {
		boolean result = NetworkConnectionInfo.isConnected();

		AudiConnectionBoxApplication.log.d(this, "checkConnection connected: " + result);

		if (!result){
			sendMessage(210);
		}

		return result;
	}

	private void sendMessage(int what) {
		sendMessage(what, null);

	}

	/**
	 * Message.obtain reuses a pooled message; the activity handler processes it on its own Looper
	 * thread.
	 */
	private void sendMessage(int what, Object obj) {
		if (activityNotificationHandler != null){
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = obj;

			activityNotificationHandler.sendMessage(msg);
		}

	}

	/**
	 * Receives finished tasks from the engine. As a non-static inner class, it can call the outer
	 * service's private sendMessage.
	 */
	public class AudiConnectionBoxServiceNotificationsHandler extends AbstractNetworkService.AbstractServiceNotificationsHandler {

		@Override
		protected void taskExecuted(Response response) {

			AudiConnectionBoxApplication.log.d(this, "taskExecuted id: " + response.getId());

			// Each case casts to the response type that the matching request method created for
			// that id.
			switch (response.getId()){

			case 100:

				LoginResponse loginResponse = (LoginResponse) response;

				if (loginResponse != null){

					// Success copies the session fields, including cookie headers, into DataModel
					// and sends 200. Rejection resets them to logged-out values (access level -1,
					// empty strings) and sends 215, a different code from the 201 used for a
					// transport failure.
					if (loginResponse.isSuccess()) {

						DataModel.getInstance().setLoggedIn(true);
						DataModel.getInstance().setAccessLevel(loginResponse.getAccessLevel());
						DataModel.getInstance().setEui(loginResponse.getEui());
						DataModel.getInstance().setX2TVUsername(loginResponse.getX2tvUsername());
						DataModel.getInstance().setDisplayName(loginResponse.getDisplayName());
						DataModel.getInstance().setCookieHeaders(loginResponse.getCookieHeaders());

						AudiConnectionBoxNetworkService.this.sendMessage(200);

					}else{
						DataModel.getInstance().setLoggedIn(false);
						DataModel.getInstance().setAccessLevel(-1);
						DataModel.getInstance().setEui("");
						DataModel.getInstance().setX2TVUsername("");
						DataModel.getInstance().setDisplayName("");
						DataModel.getInstance().setCookieHeaders("");

						AudiConnectionBoxNetworkService.this.sendMessage(215);
					}


				}

				break;

			case 101:
				RoutesResponse routesResponse = (RoutesResponse) response;

				if (routesResponse != null){
					if (routesResponse.isSuccess()) {

						// The route list travels in msg.obj; 203 is the same code taskFailed
						// sends, so the activity sees a refused query and a network error alike.
						AudiConnectionBoxNetworkService.this.sendMessage(202, routesResponse.getRouteList());

					}else{
						AudiConnectionBoxNetworkService.this.sendMessage(203);
					}


				}

				break;

			case 102:
				RouteXYResponse routesXYResponse = (RouteXYResponse) response;

				if (routesXYResponse != null){
					if (routesXYResponse.isSuccess()) {

						AudiConnectionBoxNetworkService.this.sendMessage(204);

					}else{
						AudiConnectionBoxNetworkService.this.sendMessage(205);
					}


				}

				break;

			case 103:

				RoutePOIResponse routePOIResponse = (RoutePOIResponse) response;

				if (routePOIResponse != null){
					if (routePOIResponse.isSuccess()) {

						AudiConnectionBoxNetworkService.this.sendMessage(206);

					}else{
						AudiConnectionBoxNetworkService.this.sendMessage(207);
					}


				}

				break;

			case 104:

				RouteDataResponse routeDataResponse = (RouteDataResponse) response;

				if (routeDataResponse != null){
					if (routeDataResponse.isSuccess()) {

						AudiConnectionBoxNetworkService.this.sendMessage(208);

					}else{
						AudiConnectionBoxNetworkService.this.sendMessage(209);
					}


				}

				break;
			case 105:
			    
			    AddFavoriteResponse addFavouriteResponse = (AddFavoriteResponse) response;
                
                if (addFavouriteResponse != null){
                    // Favorite responses are tested with isStatus, not isSuccess, and on success
                    // they pass the channel id back in obj.
                    if (addFavouriteResponse.isStatus()) {
                    	AudiConnectionBoxNetworkService.this.sendMessage(211,addFavouriteResponse.getChId());
                        
                    }else{
                        AudiConnectionBoxNetworkService.this.sendMessage(212);
                    }
                }
                
                break;
			case 106:
                
                RemoveFavoriteResponse removeFavouriteResponse = (RemoveFavoriteResponse) response;
                
                if (removeFavouriteResponse != null){
                    if (removeFavouriteResponse.isStatus()) {
                    	AudiConnectionBoxNetworkService.this.sendMessage(213, removeFavouriteResponse.getChId());
                    }else{
                        AudiConnectionBoxNetworkService.this.sendMessage(214);
                    }
                }
                
                break;
			}
			

		}

		/**
		 * Handles failed tasks: each request type maps to its failure code, and a failed login
		 * also resets DataModel to logged-out values and sends 201. The throwable is only logged.
		 */
		@Override
		protected void taskFailed(Response response, Throwable throwable) {

			AudiConnectionBoxApplication.log.d(this, "taskFailed id: " + response.getId() + " error: " + throwable.getMessage());

			switch (response.getId()){

			case 100:

				DataModel.getInstance().setLoggedIn(false);
				DataModel.getInstance().setAccessLevel(-1);
				DataModel.getInstance().setEui("");
				DataModel.getInstance().setDisplayName("");
				DataModel.getInstance().setX2TVUsername("");

				AudiConnectionBoxNetworkService.this.sendMessage(201);

				break;

			case 101:

				AudiConnectionBoxNetworkService.this.sendMessage(203);

				break;

			case 102:

				AudiConnectionBoxNetworkService.this.sendMessage(205);

				break;	

			case 103:

				AudiConnectionBoxNetworkService.this.sendMessage(207);

				break;	

			case 104:

				AudiConnectionBoxNetworkService.this.sendMessage(209);

				break;	

			case 105:
			    
			    AudiConnectionBoxNetworkService.this.sendMessage(212);
                
                break;   
            case 106:
                
                AudiConnectionBoxNetworkService.this.sendMessage(214);
                
                break;
			}


		}

	}

}
