/*
 * Fetches a URL's body as text with a blocking HTTP GET, and passes URLs on to the application's
 * main handler for display. start() reads the response through convertStreamToString. Any failure
 * is logged, and the caller gets an empty string instead of an exception.
 */
package com.evdario.net;

import com.utils.Utils;
import com.evdario.App;
import com.evdario.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Bridge for fetching url contents and opening urls in the web view
 */
public class JavascriptBridge {

   public String start(String address) {

      // Stays empty if any step before the read throws, so every error reaches the caller as "".
      String line = "";

      try {
         HttpClient httpclient = new DefaultHttpClient();
         HttpGet requestPlaylist = new HttpGet(address);
         requestPlaylist.setHeader("X_X2TV_FORCE_STAGING", "");

         HttpResponse response = httpclient.execute(requestPlaylist);

         InputStream is = response.getEntity().getContent();

         line = convertStreamToString(is);

      } catch (Exception e) {
         Logger.debug(getClass().getName(), "Error in start(): url=" + address, e);
      }
      return line;
   }

   public void stop() {
   }

   public void webViewURLOpener(String url) {      
      // Hands the URL to the app-wide handler as message 22 and returns at once; the receiving
      // side decides how it is opened.
      Utils.sendMessage(App.instance.handler, 22, url);
   }

   /**
    * Reads the whole stream as UTF-8 text and closes it.
    *
    * @param is InputStream with url content
    * @return String
    * @throws IOException
    */
   public String convertStreamToString(InputStream is)
         throws IOException {

      // A null stream gives an empty string instead of a NullPointerException.
      if (is != null) {
         Writer writer = new StringWriter();

         char[] buffer = new char[1024];
         // The stream is closed in finally, so it is released even when reading or UTF-8 decoding
         // fails and the IOException propagates.
         try {
            Reader reader = new BufferedReader(
                  new InputStreamReader(is, "UTF-8"));
            int n;
            // Copies 1024 characters at a time until read() returns -1; only the first n
            // characters of the buffer are valid on each pass.
            while ((n = reader.read(buffer)) != -1) {

               writer.write(buffer, 0, n);
            }
         } finally {
            is.close();
         }
         return writer.toString();
      } else {
         return "";
      }
   }

}
