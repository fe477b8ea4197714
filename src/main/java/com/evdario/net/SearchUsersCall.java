/*
 * Runs a user search against the service host and delivers the results to a handler. start()
 * builds a GET URL with the filter as an encoded query parameter and hands it to the default
 * HttpEngine. The engine's callback parses the JSON into X2TVUser objects kept in users and
 * mirrors the usernames into the UserbaseSearchResults singleton. It then sends message 332 with
 * the user list, or 333 with the error text.
 */
package com.evdario.net;

import android.net.Uri;
import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.UserbaseSearchResults;
import com.evdario.model.X2TVUser;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchUsersCall extends BaseCall {

   /**
    * Identifies this call to the engine; fixed at 1021 and exposed through getCallerId.
    */
   private int callerId = 1021;
   /**
    * Replaced on each parse that gets past the top-level object; this reference is what message
    * 332 carries.
    */
   Vector<X2TVUser> users;
   /**
    * Assigned only when the server returns an error entry and never cleared. After a transport or
    * parse failure it is null, or it holds the text from an earlier failed search.
    */
   private String error;

   public void start(Handler destination, String filter) {
      this.destination = destination;

      String url = "http://" + C.SERVICE_HOST + "/sc/public/mobile/user/search";

      // Uri.encode percent-escapes the filter, so "a b" is sent as "a%20b".
      url += "?filter=" + Uri.encode(filter);

      Logger.debug("JSON_TEST", "url= " + url);

      HttpEngine httpEngine = HttpEngine.getDefaultInstance();
      // With no default engine nothing is sent and no message ever reaches destination.
      if (httpEngine != null) {
         requestId++;
         httpEngine.HttpGetData(callerId, this, url, null);
      }
   }

   // json parsing
   // ------------------------------------------------------------------------------------
   private boolean parseJSON(String json) {
      Logger.debug("JSON_TEST", "json=" + json);

      // A literal false body, in any case, counts as a failed search without being parsed.
      if ("false".equalsIgnoreCase(json)) {
         return false;
      }
      try {
         // The cast throws ClassCastException when the top-level value is an array or a scalar;
         // that is caught below.
         JSONObject jsonObj = (JSONObject) new JSONTokener(json).nextValue();

         // Only the first name that names() reports is used, and its value must be an array of
         // user objects.
         JSONArray array = jsonObj.names();

         String name = array.getString(0);
         JSONArray channelsArray = jsonObj.getJSONArray(name);

         Vector<String> usersNames = new Vector<String>();
         users = new Vector<X2TVUser>();

         for (int i = 0; i < channelsArray.length(); i++) {
            JSONObject obj = channelsArray.getJSONObject(i);
            // An element carrying "error" stops the whole parse. Users already built stay in
            // users, but the shared results are replaced by a single "error%" entry, and false is
            // returned.
            if (!obj.has("error")) {
               X2TVUser user = new X2TVUser();
               user.setUsername(Utils.getStringFromJSON(obj, "username"));
               user.setDisplayName(Utils.getStringFromJSON(obj, "displayName"));
               user.setPictureUrl(Utils.getStringFromJSON(obj, "picture"));
               user.setMood(Utils.getStringFromJSON(obj, "mood"));
               user.setStatus(Utils.getStringFromJSON(obj, "status"));
               user.setRelation(Utils.getStringFromJSON(obj, "relation"));
               user.setPoints(Utils.getIntFromJSON(obj, "points"));
               // get() throws JSONException when the key is absent, so isWatching is required. A
               // string value means no show, and only an object value supplies a name.
               Object isWatching = obj.get("isWatching");
               if (!(isWatching instanceof String)) {
                  JSONObject tmp = obj.getJSONObject("isWatching");
                  user.setIsWatching(Utils.getStringFromJSON(tmp, "name"));
               }

               // Same rule as isWatching: the key is required, and only an object value sets the
               // name.
               Object lastWatched = obj.get("lastWatched");
               if (!(lastWatched instanceof String)) {
                  JSONObject tmp = obj.getJSONObject("lastWatched");
                  user.setLastWatched(Utils.getStringFromJSON(tmp, "name"));
               }
               user.setLastTimeLogin(Utils.getLongFromJSON(obj, "lastLogin"));

               user.setFollowers(Utils.getIntFromJSON(obj, "followers"));
               user.setFollowings(Utils.getIntFromJSON(obj, "followings"));
               user.setFriends(Utils.getIntFromJSON(obj, "friends"));

               usersNames.add(user.getUsername());
               users.add(user);
            } else {
               error = Utils.getStringFromJSON(obj, "error");
               Vector<String> search_title_result = UserbaseSearchResults.getInstance().getUserbaseSearchResults();
               search_title_result.clear();
               search_title_result.add(0, "error%" + Utils.getStringFromJSON(obj, "error"));
               return false;
            }
         }
         // The shared usernames are replaced only after every element has been parsed.
         UserbaseSearchResults.getInstance().setUserbaseSearchResults(usersNames);
         return true;
      } catch (JSONException e) {
         Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, e);
         return false;
      } catch (ClassCastException e) {
         Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, e);
         return false;
      }
   }

   @Override
   public boolean onHttpDataReady(HttpRequest request) {
      String json = new String(request.httpContent);
      boolean canParse = parseJSON(json);

      if (canParse) {
         Utils.sendMessage(destination, 332, users);
      } else {
         Utils.sendMessage(destination, 333, error);
      }

      return false;
   }

   @Override
   public boolean onHttpDataFailure(HttpRequest request) {
      // Sends whatever error currently holds, which may be null or text left from an earlier
      // search.
      Utils.sendMessage(destination, 333, error);
      return false;
   }

   public int getCallerId() {
      return callerId;
   }

}
