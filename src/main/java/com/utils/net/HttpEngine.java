/*
 * Queues HTTP requests and runs them one at a time on a background thread that each engine owns,
 * reporting each result to the request's listener. Engines come from one shared default instance
 * or from a table of named instances, and both factories return null until activateInstance or
 * start has set the static instanceActive flag. The HttpGetData and HttpPostData helpers build a
 * request and pass it to addRequest, which queues it under requestMonitor and notifies the worker;
 * run then takes the head element and hands it to issueHttpCall. issueHttpCall runs the call with
 * Apache HttpClient using a cookie store that all engines share, buffers the body and calls back
 * onHttpDataReady or onHttpDataFailure.
 */
package com.utils.net;

import android.text.TextUtils;

import com.utils.Utils;
import com.evdario.App;
import com.evdario.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Also acts as a HostnameVerifier, but verify only defers to the platform's default verifier.
 */
public class HttpEngine implements Runnable, HostnameVerifier {
    /**
     * Queue orders for addRequest: LIFO inserts each new request at the head so the newest runs
     * next, and FIFO appends it at the tail.
     */
    public static final int LIFO = 1;
    public static final int FIFO = 2;
    /**
     * Size of each read chunk in issueHttpCall, which is 64 KiB; every chunk is also passed to the
     * listener's onHttpDataReceived.
     */
    private static final int HTTP_BUFFER_SIZE = 65536;
    /**
     * The shared default engine, created lazily by getDefaultInstance and cleared by destroy.
     */
    private static HttpEngine thisInstance = null;
    /**
     * Named engines keyed by the string passed to getInstance, created on first lookup.
     */
    private static Hashtable<String, HttpEngine> theInstances = null;
    /**
     * Gate for both factories: while false they return null instead of creating or returning an
     * engine.
     */
    private static boolean instanceActive = false;
    /**
     * Zero-length array used only as the lock and the wait/notify object that guards requestQueue
     * between callers and the worker thread.
     */
    private final byte[] requestMonitor = new byte[0];
    private Vector<HttpRequest> requestQueue;
    private boolean active;
    private Thread httpThread;
    /**
     * Upper bound on queued requests enforced by addRequest; 0 or below means no bound.
     */
    private int maxRequestsInQueue = 0;
    private int queueType = FIFO;
    /**
     * State of the call in flight, set by issueHttpCall on the worker thread and read by
     * closeConnection and removeRequest, which other threads may call.
     */
    HttpClient httpClient = null;
    InputStream httpInStream = null;
    HttpRequest hRequest = null;
    /**
     * Static, so every engine sends and stores cookies in the same store; the first constructor
     * that runs creates it.
     */
    public static BasicCookieStore cookieStore = null;
    private BasicHttpContext localContext;

    private HttpEngine() {
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        localContext = new BasicHttpContext();
        // Passing localContext to every execute call makes HttpClient read cookies from, and save
        // received cookies into, the shared store.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

    }

    public synchronized static void activateInstance() {
        instanceActive = true;
    }

    /**
     * Stops the default engine and every named engine, then clears the gate so both factories
     * return null until activateInstance is called again.
     */
    public synchronized static void destroy() {
        try {
            instanceActive = false;
            if (thisInstance != null) {
                thisInstance.stop();
                thisInstance = null;
            }

            if (theInstances != null) {
                Enumeration<HttpEngine> en = theInstances.elements();
                while (en.hasMoreElements()) {
                    HttpEngine httpEngine = (HttpEngine) en.nextElement();
                    httpEngine.stop();
                }
                theInstances.clear();
                theInstances = null;
            }
        } catch (Throwable t) {
            // Errors are logged only while the app has not been marked destroyed.
            if (!App.destroyed)
                Logger.debug("HttpEngine", "Error in setDataAdapter()", t);

        }
    }

    public static synchronized HttpEngine getDefaultInstance() {
        return getDefaultInstance(FIFO, 0);
    }

    /**
     * Creates and starts the default engine on first use, and on every call overwrites its queue
     * type and bound; a later call to the no-argument form therefore resets an earlier caller's
     * LIFO with bound 10 back to FIFO with no bound.
     */
    public static synchronized HttpEngine getDefaultInstance(int queueType, int maxRequestes) {
        if (instanceActive == false)
            return null;

        if (thisInstance == null) {
            thisInstance = new HttpEngine();
            thisInstance.start();
        }

        if (thisInstance != null) {
            thisInstance.setQueueType(queueType);
            thisInstance.setMaxRequestsInQueue(maxRequestes);
        }

        return thisInstance;
    }

    public static synchronized HttpEngine getInstance(String instance) {
        return getInstance(instance, FIFO, 0);
    }

    /**
     * Same as getDefaultInstance but per name: an unknown name creates, starts and stores a new
     * engine, and each call again overwrites that engine's queue type and bound.
     */
    public static synchronized HttpEngine getInstance(String instance, int queueType, int maxRequestes) {
        if (instanceActive == false)
            return null;

        HttpEngine objInstance = null;

        if (theInstances == null)
            theInstances = new Hashtable<String, HttpEngine>();

        objInstance = (HttpEngine) theInstances.get(instance);
        if (objInstance == null) {
            objInstance = new HttpEngine();
            objInstance.start();
            theInstances.put(instance, objInstance);
        }

        if (objInstance != null) {
            objInstance.setQueueType(queueType);
            objInstance.setMaxRequestsInQueue(maxRequestes);
        }

        return objInstance;
    }

    public void setMaxRequestsInQueue(int maxRequestsInQueue) {
        this.maxRequestsInQueue = maxRequestsInQueue;
    }

    public int getMaxRequestsInQueue() {
        return maxRequestsInQueue;
    }

    public int getQueueType() {
        return queueType;
    }

    public void setQueueType(int queueType) {
        this.queueType = queueType;
    }

    /**
     * Reads the size without taking requestMonitor, so the value may already be out of date when
     * it is returned.
     */
    public int countRequest() {
        return requestQueue.size();
    }

    /**
     * Worker loop: waits while the queue is empty, then drains it one request at a time until
     * active turns false.
     */
    @Override
    public void run() {
        HttpRequest request;

        try {

            while (active) {
                Logger.debug("HTTPENGINE", "httpengine cycle... " + Thread.currentThread());

                synchronized (requestMonitor) {
                    try {
                        // Waits only when nothing is queued; addRequest and clearQueue call notify
                        // to wake it, and an interrupt from stop ends the wait with an exception
                        // that is logged here.
                        if (active && requestQueue.size() == 0) {
                            Logger.debug("HTTPENGINE", "empty queue...");
                            requestMonitor.wait();
                        }
                    } catch (Throwable e) {
                        if (!App.destroyed)
                            Logger.debug(getClass().getSimpleName(), "Error in run() HttpEngine", e);
                    }
                }

                if (active) {
                    Logger.debug("HTTPENGINE", "requestQueue=" + requestQueue.toString() + " " + Thread.currentThread());

                    // Each request is read and removed while the lock is held, so it is dispatched
                    // exactly once, while the HTTP call itself runs outside the lock so addRequest
                    // can still queue new requests during a slow call.
                    while (requestQueue.size() > 0) {
                        synchronized (requestMonitor) {
                            if (requestQueue.size() == 0)
                                break;
                            request = requestQueue.elementAt(0);
                            Logger.debug("HTTPENGINE", "Dispatching item " + request + " caller:" + request.getCaller() + " in requestQueue=" + requestQueue.toString() + " "
                                    + Thread.currentThread());
                            requestQueue.removeElementAt(0);
                        }

                        boolean ok;
                        try {
                            // Any Throwable from a request counts as a failure for that request
                            // only, so the worker thread keeps running.
                            ok = issueHttpCall(request);
                        } catch (Throwable e) {
                            ok = false;
                            if (!App.destroyed)
                                Logger.debug(getClass().getSimpleName(), "Error in run() request", e);
                        }
                        if (ok) {
                            debug("execReqtes() SUCCESS url=" + request.getURL());
                        } else {
                            debug("execReqtes() FAIL url=" + request.getURL());
                        }

                    }
                }

            }
        } catch (Throwable t) {
            if (!App.destroyed)
                Logger.debug(getClass().getSimpleName(), "Error in run()", t);
        }

    }

    /**
     * Returns a shallow copy of the queue taken under the lock, so callers can inspect it while
     * the worker changes the real queue.
     */
    public Object getRequestes() {
        synchronized (requestMonitor) {
            return requestQueue.clone();
        }
    }

    public HttpRequest getCurrentRequest() {
        return hRequest;
    }

    /**
     * Matches requests by their httpRequestType against callerId. If the request in flight
     * matches, its stream and client are closed through closeConnection; otherwise the first
     * queued match, and only that one, is removed.
     */
    public void removeRequest(int callerId) {
        Logger.debug("HTTPENGINE", "hRequest=" + hRequest + " callerId=" + callerId + " " + Thread.currentThread());

        if (hRequest != null && hRequest.httpRequestType == callerId) {
            Logger.debug("HTTPENGINE", "Closing current connection");
            closeConnection();
        } else {
            Logger.debug("HTTPENGINE", "removing from queue callerId=" + callerId + " " + Thread.currentThread());
            synchronized (requestMonitor) {
                Logger.debug("HTTPENGINE", "removing from queue requestQueue=" + requestQueue.toString() + " callerId=" + callerId + " " + Thread.currentThread());
                for (HttpRequest r : requestQueue) {
                    if (r.httpRequestType == callerId) {
                        int i = requestQueue.indexOf(r);
                        Logger.debug("HTTPENGINE", "Removing request queued at " + i + " " + Thread.currentThread());
                        // The loop breaks straight after the removal, because going on to iterate
                        // the Vector after a structural change would throw
                        // ConcurrentModificationException.
                        requestQueue.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignores its argument, so the debug(...) calls in this class produce no output; Logger.debug
     * is what writes logs.
     */
    private void debug(String string) {
    }

    /**
     * Inserts by queueType and then trims to maxRequestsInQueue, which in both orders drops the
     * oldest request. FIFO with a bound of 3: [a,b,c] plus d gives [a,b,c,d], size 4 > 3, so a is
     * removed, leaving [b,c,d]. LIFO: [c,b,a] plus d gives [d,c,b,a], and the last element a is
     * removed. A queueType other than 1 or 2 inserts nothing, but notify still fires.
     */
    public synchronized void addRequest(HttpRequest request) {

        synchronized (requestMonitor) {
            switch (queueType) {
                case LIFO:
                    debug("addRequest() - at 0, url=" + request.getURL());
                    requestQueue.insertElementAt(request, 0);
                    break;
                case FIFO:
                    debug("addRequest() - at queus end, url=" + request.getURL());
                    requestQueue.add(request);
                    break;
            }

            if (maxRequestsInQueue > 0 && requestQueue.size() > maxRequestsInQueue) {
                switch (queueType) {
                    case LIFO:
                        debug("addRequest() - remove last, url=" + requestQueue.get(requestQueue.size() - 1).getURL());
                        requestQueue.removeElementAt(requestQueue.size() - 1);
                        break;
                    case FIFO:
                        debug("addRequest() - remove first, url=" + requestQueue.get(0).getURL());
                        requestQueue.removeElementAt(0);
                        break;
                }
            }

            Logger.debug("HTTPENGINE", "Adding request from:" + request.getCaller() + " " + requestQueue.size());
            // Wakes the worker if it is waiting on an empty queue.
            requestMonitor.notify();
        }
    }

    /**
     * Sets active before the thread starts so that run enters its loop. The queue is created only
     * once, so a restarted engine keeps its queued requests. Also sets the static gate that the
     * factories check.
     */
    public void start() {

        active = true;

        if (requestQueue == null)
            requestQueue = new Vector<HttpRequest>();

        httpThread = new Thread(this);
        httpThread.start();
        instanceActive = true;
    }

    /**
     * clearQueue empties the queue and notifies, interrupt breaks a pending wait, and active =
     * false ends the loop at its next check; any callback still in progress is then skipped
     * because it checks active.
     */
    public void stop() {
        debug(" stop called ");
        clearQueue();
        httpThread.interrupt();
        httpThread = null;
        active = false;
    }

    public void clearQueue() {

        if (requestQueue != null) {
            synchronized (requestMonitor) {
                requestQueue.removeAllElements();
                requestMonitor.notify();
            }
        }
    }

    /**
     * Runs one request on the worker thread and records it as hRequest so removeRequest can abort
     * it. Each call uses a fresh DefaultHttpClient that closeConnection shuts down at the end. The
     * return value is true only for status 100 or 2xx with an entity whose body was read fully.
     */
    @SuppressWarnings("unchecked")
    private boolean issueHttpCall(HttpRequest httpRequest) {
        Logger.debug("HTTPENGINE", "issueing http call " + httpRequest + " " + Thread.currentThread());
        hRequest = httpRequest;

        boolean httpResponseResult;
        httpClient = null;
        httpInStream = null;
        httpResponseResult = true;

        try {
            String parameters = "";

            if (httpRequest.getParams() != null)
                parameters = httpRequest.getParams().toString();

            URL requestURL = new URL(httpRequest.getURL());
            HttpResponse httpResponse = null;
            httpClient = new DefaultHttpClient();

            // A non-zero timeout in milliseconds sets both the connect and the socket read
            // timeout; 0 keeps the library defaults.
            if (httpRequest.timeout != 0) {
                httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(httpRequest.timeout));
                httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(httpRequest.timeout));
            }

            long start;
            long end;

            // The comparison is exact and case-sensitive: any method string other than "POST" is
            // sent as GET.
            if (httpRequest.getMethod().equals("POST")) {
                HttpPost postMethod = new HttpPost(requestURL.toURI());
                postMethod.setHeader("Accept-Encoding", "gzip,deflate,bzip2,sdch");
                postMethod.setHeader("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");
                postMethod.setHeader("User-Agent", App.userAgent);

                // A non-empty params string is sent as a form-urlencoded body; with no params, as
                // from HttpPostMultipartData, the Content-Type becomes multipart with the
                // request's boundary.
                if (!parameters.equals("")) {
                    postMethod.setHeader("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    postMethod.setHeader("Content-Type", "multipart/form-data; boundary=" + httpRequest.multipartBoundary);
                }

                // A non-null files map selects a multipart body: each paramsMap entry becomes a
                // text part and each files value is read as a file path. paramsMap must be
                // non-null whenever files is, because it is iterated here.
                if (httpRequest.files != null) {
                    MultipartEntity reqEntity = new MultipartEntity(null, httpRequest.multipartBoundary, Charset.forName("utf-8"));
                    for (String key : httpRequest.paramsMap.keySet()) {
                        StringBody value = new StringBody(httpRequest.paramsMap.get(key));
                        reqEntity.addPart(key, value);
                    }

                    for (String key : httpRequest.files.keySet()) {
                        FileBody bin = new FileBody(new File(httpRequest.files.get(key)));
                        reqEntity.addPart(key, bin);
                    }

                    postMethod.setEntity(reqEntity);
                } else {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("body", parameters));
                    // Without files, the raw params string is the whole body, sent as it is.
                    postMethod.setEntity(new StringEntity(parameters));
                }

                //Locale
                postMethod.setHeader("X-X2TV-LOCALE", App.currentLanguage);
                //Version Name
                postMethod.setHeader("X-X2TV-ClientVersion", App.getVersionName());
                String forceVersionName = "";
                if (!Utils.isStringEmpty(forceVersionName)) {
                    postMethod.setHeader("X_X2TV_FORCE_STAGING", forceVersionName);
                }
                //Cookie
                String cookie = App.getAppSettingsString("cookie");
                // A cookie string saved in the app settings is sent as an explicit Cookie header,
                // in addition to any cookies the shared store adds through localContext.
                if (!TextUtils.isEmpty(cookie)) {
                    postMethod.setHeader("Cookie", cookie);
                }

                // The timer covers only execute and reading the status; the body download happens
                // after end is taken.
                start = System.currentTimeMillis();
                Logger.debug("HTTPENGINE", "Processamento richiesta " + httpRequest.getCaller());
                httpResponse = httpClient.execute(postMethod, localContext);
            } else {
                HttpGet getMethod = new HttpGet(requestURL.toURI());
                getMethod.setHeader("Accept-Encoding", "gzip,deflate,bzip2,sdch");
                getMethod.setHeader("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");

                if (parameters.length() > 0) {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("body", parameters));
                }

                //Locale
                getMethod.setHeader("X-X2TV-LOCALE", App.currentLanguage);
                //Version Name
                getMethod.setHeader("X-X2TV-ClientVersion", App.getVersionName());
                //User agent
                getMethod.setHeader("User-Agent", App.userAgent);
                //If force staging is set
                String forceVersionName = "";
                if (!Utils.isStringEmpty(forceVersionName)) {
                    getMethod.setHeader("X_X2TV_FORCE_STAGING", forceVersionName);
                }

                start = System.currentTimeMillis();
                //Cookie
                String cookie = App.getAppSettingsString("cookie");
                if (!TextUtils.isEmpty(cookie)) {
                    getMethod.setHeader("Cookie", cookie);
                }
                Logger.debug("HTTPENGINE", "Processamento richiesta " + httpRequest.getCaller());
                httpResponse = httpClient.execute(getMethod, localContext);
                Logger.debug("HTTPENGINE", "Richiesta processata.");
            }

            // The status is stored before the success check, so failure listeners can read it as
            // well.
            httpRequest.httpResponseCode = httpResponse.getStatusLine().getStatusCode();

            end = System.currentTimeMillis();
            Logger.debug("HTTPENGINE", "Fine processamento richiesta. " + (end - start) + "ms " + httpRequest.getCaller());

            HttpEntity httpEntity = httpResponse.getEntity();

            // Status 100 or any 2xx counts as success, and only when an entity exists: a 204 with
            // no entity, a 3xx, a 4xx or a 5xx all go to the failure path.
            if ((httpRequest.httpResponseCode == 100 || ((httpRequest.httpResponseCode >= HttpURLConnection.HTTP_OK) && (httpRequest.httpResponseCode <= 299)))
                    && httpEntity != null) {
                // Cache HTTP content header
                httpRequest.httpContentLength = httpEntity.getContentLength();
                // toString on an HttpClient header gives the "name: value" form, so this field
                // holds more than the bare media type.
                httpRequest.httpContentType = httpEntity.getContentType().toString();
                httpRequest.httpResponse = httpResponse;

                // Only a Content-Encoding of exactly "gzip" is decompressed; any other encoding's
                // bytes reach the caller as they were received.
                if (httpEntity.getContentEncoding() != null && "gzip".equals(httpEntity.getContentEncoding().getValue())) {
                    httpInStream = new GZIPInputStream(httpEntity.getContent());
                } else {
                    httpInStream = httpEntity.getContent();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readByte;
                byte[] buf = new byte[HTTP_BUFFER_SIZE];
                // Reads until read returns 0 or -1. Every chunk goes to onHttpDataReceived along
                // with the same reused buffer before it is appended, so a listener that keeps data
                // must copy the first count bytes itself.
                while ((readByte = httpInStream.read(buf, 0, HTTP_BUFFER_SIZE)) > 0) {
                    httpRequest.getCaller().onHttpDataReceived(readByte, buf);
                    baos.write(buf, 0, readByte);
                }
                httpRequest.httpContent = baos.toByteArray();

            } else {
                Logger.debug("HTTPENGINE", "issueHttpCall() FAIL code=" + httpRequest.httpResponseCode + "  url=" + httpRequest.getURL());
                httpResponseResult = false;
            }

        } catch (Throwable t) {
            httpResponseResult = false;
            Logger.debug("HTTPENGINE", "issueHttpCall() FAIL exception!!" + t);

        } finally {
            // Runs on success, HTTP failure and exception alike: the stream and client are always
            // released, and exactly one of the two outcome callbacks fires, on this worker thread,
            // but only while the engine is active and the request has a caller.
            closeConnection();

            if (httpResponseResult) {
                // processing positive http call result
                if (httpRequest.getCaller() != null && active)
                    httpRequest.getCaller().onHttpDataReady(httpRequest);
            } else {
                // processing negative http call result
                if (httpRequest.getCaller() != null && active)
                    httpRequest.getCaller().onHttpDataFailure(httpRequest);

            }

            httpInStream = null;
        }

        Logger.debug("HTTPENGINE", "returning http response");

        return httpResponseResult;
    }

    /**
     * Can be called from another thread through removeRequest to abort the call in flight; an
     * error while closing the stream is ignored so that the client is still shut down.
     */
    public void closeConnection() {
        // Closing systems

        try {
            if (httpInStream != null) {
                httpInStream.close();
                httpInStream = null;
            }
        } catch (Exception e) {
        }

        try {
            if (httpClient != null) {
                Logger.debug("HTTPENGINE", "closing connection " + String.valueOf(httpClient.getConnectionManager().getClass()));
                // Shutting down the connection manager releases the client's connections, and the
                // client is then dropped, since each call builds a new one.
                httpClient.getConnectionManager().shutdown();
                Logger.debug("HTTPENGINE", "closed connection");
                httpClient = null;
            }
        } catch (Exception e) {
            Logger.debug("HTTPENGINE", "error closing connection " + e);
        }

    }

    public boolean isActive() {
        return active;
    }

    /**
     * Defers hostname checks to the platform's default HTTPS verifier.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Does HTTP GET call to server and registers caller processor for data processing
     * <p/>
     * <font color="red">CAUTION: Use multithreading, it doesn't runs in thread of caller.</font> <br>
     *
     * @param httpRequestType  Request Type id. Will get it back in httpCaller
     * @param httpCaller       Instance of caller that HttpEngine will notify of progress
     * @param httpURL          The URL of page where the call be made
     * @param httpData         The user data str
     */
    public void HttpGetData(int httpRequestType, HttpEngineListener httpCaller, String httpURL, Object httpData) {

        Logger.debug("HTTPENGINE", "// ---------------------------------------------");
        Logger.debug("HTTPENGINE", "Calling '" + httpURL + "'");

        HttpRequest newRequest = new HttpRequest();

        newRequest.httpRequestType = httpRequestType;
        newRequest.setCaller(httpCaller);
        newRequest.setURL(httpURL);
        newRequest.setMethod("GET");
        newRequest.setData(httpData);
        // 5000 ms applies to both connecting and reading, as set up in issueHttpCall.
        newRequest.timeout = 5000;

        addRequest(newRequest);
    }

    public void HttpGetData(int httpRequestType, HttpEngineListener httpCaller, String httpURL, Object httpData, int timeout) {

        Logger.debug("HTTPENGINE", "// ---------------------------------------------");
        Logger.debug("HTTPENGINE", "Calling '" + httpURL + "'");

        HttpRequest newRequest = new HttpRequest();

        newRequest.httpRequestType = httpRequestType;
        newRequest.setCaller(httpCaller);
        newRequest.setURL(httpURL);
        newRequest.setMethod("GET");
        newRequest.setData(httpData);
        // Passing 0 leaves the HttpClient default timeouts in place.
        newRequest.timeout = timeout;

        addRequest(newRequest);
    }

    /**
     * Does HTTP POST call to server and registers caller processor for data processing.
     * <p/>
     * <font color="red">CAUTION: Use multithreading, it doesn't runs in thread of caller.</font> <br>
     *
     * @param httpRequestType  Request Type id. Will get it back in httpCaller
     * @param httpCaller       Instance of caller that HttpEngine will notify of progress
     * @param httpURL          The URL of page where the call be made
     * @param httpParams       The request string to pass to URL
     * @param httpData         The user data str
     */
    public void HttpPostData(int httpRequestType, HttpEngineListener httpCaller, String httpURL, String httpParams, Object httpData) {

        Logger.debug("HTTPENGINE", "// ---------------------------------------------");
        Logger.debug("HTTPENGINE", "Calling '" + httpURL + "'" + " with params '" + httpParams + "'");

        HttpRequest newRequest = new HttpRequest();

        newRequest.httpRequestType = httpRequestType;
        newRequest.setCaller(httpCaller);
        newRequest.setURL(httpURL);
        newRequest.setMethod("POST");
        newRequest.setParams(httpParams);
        newRequest.setData(httpData);
        // Same 5000 ms connect and read timeout as the default GET.
        newRequest.timeout = 5000;

        addRequest(newRequest);
    }

    /**
     * Does HTTP POST call to server and registers caller processor for data processing.
     * <p/>
     * <font color="red">CAUTION: Use multithreading, it doesn't runs in thread of caller.</font> <br>
     *
     * @param httpRequestType  Request Type id. Will get it back in httpCaller
     * @param httpCaller       Instance of caller that HttpEngine will notify of progress
     * @param httpURL          The URL of page where the call be made
     */
    public void HttpPostMultipartData(int httpRequestType, HttpEngineListener httpCaller, String httpURL, String multipartBoundary, HashMap<String, String> paramsMap,
                                      HashMap<String, String> files) {

        Logger.debug("HTTPENGINE", "// ---------------------------------------------");
        Logger.debug("HTTPENGINE", "Calling '" + httpURL + "' multipartdata request with params map");

        HttpRequest newRequest = new HttpRequest();

        newRequest.httpRequestType = httpRequestType;
        // No params string is set here, so issueHttpCall sends the multipart Content-Type with
        // this boundary. No timeout or user data is assigned, so the request keeps whatever values
        // HttpRequest starts with.
        newRequest.multipartBoundary = multipartBoundary;
        newRequest.setCaller(httpCaller);
        newRequest.setURL(httpURL);
        newRequest.setMethod("POST");
        newRequest.paramsMap = paramsMap;
        // files must be non-null for the multipart entity to be built; with null files that branch
        // is skipped and paramsMap is never sent.
        newRequest.files = files;

        addRequest(newRequest);
    }
}
