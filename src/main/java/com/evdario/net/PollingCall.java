/*
 * Issues one polling GET through an HttpEnginePolling and turns the answer into handler messages.
 * start() records the destination handler and increments requestId before sending; the engine then
 * calls back onHttpDataReady or onHttpDataFailure on this object. On success, the body and id
 * fields are pulled out with regexes, the id is stored in SoldaNorClient.lastId and the raw
 * response in App.pushInfoJSON, and message 110 is sent. Every failure goes through
 * onHttpDataFailure, which sends message 111.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEnginePolling;
import com.utils.net.HttpRequest;
import com.evdario.App;
import com.evdario.SoldaNorClient;
import com.evdario.Logger;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PollingCall extends BaseCall {

   public static final int ERROR_NONE = 0;
   public static final int ERROR_GENERIC = 1;
   public static final int ERROR_WRONG_RESPONSE = 2;
   public static final int ERROR_TIMEOUT = 3;
   /**
    * Reset on each response; onHttpDataFailure reads it, so the classification made in
    * onHttpDataReady is carried into the failure message.
    */
   private int errorCode = ERROR_NONE;

   public void start(Handler destination, String uri, int timeout, HttpEnginePolling httpEnginePolling) {

      Logger.debug(getClass().getName(), "started");
      this.destination = destination;

      // With a null engine no request is sent and no callback will follow.
      if (httpEnginePolling != null) {
         requestId++;
         Logger.debug("TORNADO", "calling call_id_polling url=" + uri + Thread.currentThread() + " req=" + requestId);
         httpEnginePolling.HttpGetData(1007, this, uri, null, timeout);
      }
   }

   @Override
   public boolean onHttpDataReady(HttpRequest request) {
      Logger.debug("TORNADO", "onhttpready" + Thread.currentThread() + " req=" + requestId);

      String response = null;
      // Cleared here so a code left over from an earlier response on this object cannot leak into
      // this one.
      errorCode = ERROR_NONE;

      if (request.httpContent != null) {
         response = new String(request.httpContent);
      } else {
         // response stays null, so the matcher call below throws; the catch sets the same code.
         errorCode = ERROR_WRONG_RESPONSE;
      }
      storeCookies(request);

      Logger.debug(getClass().getName(), "json=" + response);

      // pull the "body" and "id" fields out of the push response
      String json = null;
      try {
         String id = null;

         // The lazy group stops at the first quote-comma after "body". If nothing matches, find()
         // returns false and group(1) throws IllegalStateException, which the catch below treats
         // as a wrong response.
         Pattern p = Pattern.compile("[ ]*\"body\"[ ]*:[ ]*\"(.*?)\",");
         Matcher m = p.matcher(response);
         m.find();
         MatchResult result = m.toMatchResult();
         json = result.group(1);

         p = Pattern.compile("[ ]*\"id\"[ ]*:[ ]*\"(.*?)\"[ ]*,");
         m = p.matcher(response);
         m.find();
         result = m.toMatchResult();
         id = result.group(1);

         SoldaNorClient.lastId = id;

         // The key is the second ':'-separated segment of the body, so "a:b:c" is stored under
         // "b". A body with no colon throws ArrayIndexOutOfBoundsException, which is caught below.
         String[] data = json.split(":");
         App.pushInfoJSON.put(data[1], response);
      } catch (Throwable e) {
         errorCode = ERROR_WRONG_RESPONSE;
      }

      if (errorCode == 0) {
         Utils.sendMessage(destination, 110, json);
      } else {
         onHttpDataFailure(request);
      }
      free();
      return false;
   }

   @Override
   public boolean onHttpDataFailure(HttpRequest request) {
      Logger.debug("TORNADO", "onHttpDataFailure" + Thread.currentThread() + " req=" + requestId);
      // A response code of -1 is classed as a timeout and overrides any code set earlier.
      if (request.httpResponseCode == -1) {
         errorCode = PollingCall.ERROR_TIMEOUT;
      }

      Utils.sendMessage(destination, 111, null, request.httpResponseCode, errorCode, 300);
      Logger.debug(getClass().getName(), "ERROR: Http response code = " + request.httpResponseCode + " errorCode=" + errorCode);
      free();
      return false;
   }
}
