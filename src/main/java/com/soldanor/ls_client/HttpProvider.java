/*
 * Sends POST requests with a form-encoded UTF-8 body to one fixed URL. doPost encodes the
 * parameter map with encode and hands the body to post, which opens a new HttpURLConnection on
 * every call. Depending on the stream flag, the answer comes back either as the live connection
 * stream or as a fully read in-memory copy.
 */
package com.soldanor.ls_client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Posts form-encoded requests to one URL of the server.
 */
class HttpProvider {
    private final String url;

    HttpProvider(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    /**
     * With stream true the answer is returned as it arrives, and closing it drops the connection;
     * otherwise it is read whole first.
     */
    InputStream doPost(HashMap params, boolean stream) throws IOException {
        return post(encode(params), stream);
    }

    /**
     * Joins key=value pairs with & in the map's iteration order, URL-encoding each side as UTF-8;
     * keys and values must be Strings. For example {"a":"x y"} gives a=x+y, and an empty map gives
     * an empty body.
     */
    static String encode(HashMap params) throws IOException {
        StringBuffer body = new StringBuffer();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode((String) entry.getKey(), "UTF-8")).append('=');
            body.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    InputStream post(String body, boolean stream) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is written and the output closed before getInputStream, which reads the
        // response and throws IOException on an error status.
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        if (stream) {
            return new FilterInputStream(in) {
                // Closing the wrapper disconnects the HttpURLConnection instead of calling close
                // on the wrapped stream.
                public void close() {
                    conn.disconnect();
                }
            };
        }
        // Copies the whole answer in 4096-byte chunks and closes the connection stream even when a
        // read fails. The caller then gets a stream that no longer depends on the network.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                answer.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return new ByteArrayInputStream(answer.toByteArray());
    }
}
