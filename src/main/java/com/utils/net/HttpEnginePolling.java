/*
 * Runs one background worker thread that takes queued GET requests one at a time, executes each
 * with Apache HttpClient, buffers a successful body in memory and reports the outcome to the
 * request's listener. Callers queue work through HttpGetData or addRequest, which places the
 * request at the front or end of the Vector, trims it when a cap is set and wakes the worker. The
 * worker thread object is also the lock and wait/notify monitor for every queue access. start must
 * run before requests are queued, because addRequest and clearQueue do nothing while no worker
 * exists; destroy clears pending work and stops the worker.
 */
package com.utils.net;

import com.evdario.App;
import com.evdario.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class HttpEnginePolling implements Runnable, HostnameVerifier {

    /**
     * Queue orders for setQueueType: LIFO inserts new requests at index 0 and FIFO appends them,
     * while the worker always takes index 0.
     */
    public final static int LIFO = 1;
    public final static int FIFO = 2;
    /**
     * Read chunk size for response bodies; the whole body is still collected into one byte array.
     */
    private final static int HTTP_BUFFER_SIZE = 64 * 1024;
    /**
     * Current worker and monitor for the queue; stop sets it to null, which turns addRequest and
     * clearQueue into no-ops.
     */
    private ThreadEx httpThread;
    private Vector<HttpRequest> requestQueue;
    private static boolean instanceActive = false;
    /**
     * Loop condition for run; it also gates the listener callbacks, so a stopped engine notifies
     * nobody.
     */
    private boolean active;
    /**
     * Zero or less means no cap on queue length.
     */
    private int maxRequestsInQueue = 0;
    /**
     * Same value as FIFO.
     */
    private int queueType = 2;

    private HttpEnginePolling() {
    }

    public synchronized void activateInstance() {
        instanceActive = true;
    }

    public synchronized void destroy() {
        try {
            instanceActive = false;
            stop();
        } catch (Throwable e) {
            if (!App.destroyed) {
                Logger.debug("HttpEngine", "Error in setDataAdapter()", e);
            }
        }
    }
    /**
     * Each call builds and starts a new engine with its own thread, FIFO order and no cap; no
     * instance is reused.
     */
    static synchronized public HttpEnginePolling getInstance() {
        HttpEnginePolling objInstance;
        objInstance = new HttpEnginePolling();
        objInstance.start();
        objInstance.setQueueType(FIFO);
        objInstance.setMaxRequestsInQueue(0);
        return objInstance;
    }

    public void setMaxRequestsInQueue(int num) {
        maxRequestsInQueue = num;
    }

    public int getMaxRequestsInQueue() {
        return maxRequestsInQueue;
    }

    public int getQueueType() {
        return queueType;
    }

    public void setQueueType(int type) {
        queueType = type;
    }

    /**
     * Reads size without the monitor; requestQueue is created only by start, so this needs start
     * to have run.
     */
    public int countRequest() {
        return requestQueue.size();
    }

    @Override
    public void run() {
        try {
            while (active) {
                synchronized (httpThread) {
                    try {
                        if (active) {
                            // Checking emptiness under the same lock that addRequest holds while
                            // notifying means a request added just before the wait is not missed.
                            if (requestQueue.size() == 0) {
                                // Released by notify from addRequest or clearQueue, or by stop's
                                // interrupt; the exception is caught below and the outer loop then
                                // re-reads active.
                                httpThread.wait();
                            }
                        }
                    } catch (Throwable e) {
                        if (!App.destroyed) {
                            Logger.debug(this.getClass().getSimpleName(), "Error in run() HttpEngine", e);
                        }
                    }
                }

                if (active) {
                    while (requestQueue.size() > 0) {
                        boolean ok;
                        HttpRequest req;
                        synchronized (httpThread) {
                            if (requestQueue.size() == 0) {
                                break;
                            }
                            // The head is removed under the lock, but the network call runs
                            // outside it so addRequest is not blocked during I/O.
                            req = requestQueue.elementAt(0);
                            requestQueue.removeElementAt(0);
                        }

                        try {
                            ok = issueHttpCall(req);
                        } catch (Throwable e) {
                            ok = false;
                            if (!App.destroyed) {
                                Logger.debug(this.getClass().getSimpleName(), "Error in run() request", e);
                            }
                        }
                        if (ok) {
                            debug("execReqtes() SUCCESS url=" + req.getURL());
                        } else {
                            debug("execReqtes() FAIL url=" + req.getURL());
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
            if (!App.destroyed) {
                Logger.debug(this.getClass().getSimpleName(), "Error in run()", ignore);
            }
        }

    }

    /**
     * Returns a shallow Vector copy taken under the monitor, or null when no worker exists;
     * callers must cast it.
     */
    public Object getRequestes() {
        Object ret;
        if (httpThread != null) {
            synchronized (httpThread) {
                ret = requestQueue.clone();
            }
        } else {
            ret = null;
        }
        return ret;
    }

    // Debug output is disabled.
    private void debug(String msg) {
    }

    public synchronized void addRequest(HttpRequest req) {
        if (httpThread != null) {
            synchronized (httpThread) {
                // A queueType other than LIFO or FIFO adds nothing, though the worker is still
                // notified.
                switch (queueType) {
                    case LIFO:
                        debug("addRequest() - at 0, url=" + req.getURL());
                        requestQueue.insertElementAt(req, 0);
                        break;
                    case FIFO:
                        debug("addRequest() - at queus end, url=" + req.getURL());
                        requestQueue.add(req);
                        break;
                }

                // Example with a cap of 3: FIFO [a,b,c] plus d gives [a,b,c,d], then the oldest a
                // is dropped; LIFO [c,b,a] plus d gives [d,c,b,a], then the last a is dropped.
                if (maxRequestsInQueue > 0 && (requestQueue.size() > maxRequestsInQueue)) {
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
                httpThread.notify();
            }
        }
    }

    /**
     * The existing queue is kept across restarts, but a new worker thread is created each time.
     */
    public void start() {
        active = true;

        if (requestQueue == null) {
            requestQueue = new Vector<HttpRequest>();
        }
        httpThread = new ThreadEx(this);
        httpThread.start();

        instanceActive = true;
    }

    private void stop() {
        debug(" stop called ");
        // Must run before httpThread is nulled, because clearQueue needs it as the monitor.
        clearQueue();
        active = false;
        httpThread.stopped = true;
        // Interrupting breaks the worker out of wait so it can see active is false and exit.
        httpThread.interrupt();
        httpThread = null;
    }

    /**
     * Removes pending requests only; a call already in progress still finishes.
     */
    public void clearQueue() {
        if (requestQueue != null) {
            if (httpThread != null) {
                synchronized (httpThread) {
                    requestQueue.removeAllElements();
                    httpThread.notify();
                }
            }
        }
    }

    private boolean issueHttpCall(HttpRequest httpRequest) {
        boolean ret;
        boolean cancelled = false;
        HttpClient httpConnection = null;
        InputStream httpInStream = null;
        ret = true;

        // The cast holds because run is entered only on the ThreadEx created in start.
        ThreadEx runningThread = (ThreadEx) Thread.currentThread();
        Logger.debug(this.getClass().getName(), "----------------------- THREAD:" + runningThread + " httpThread:" + httpThread);

        // After stop or a restart, httpThread no longer matches an older thread, so that thread's
        // request is dropped.
        if (runningThread != httpThread) {
            cancelled = true;
        }

        // A call from a thread other than the current worker is dropped without notifying the caller.
        if (cancelled) {
            return false;
        }

        try {
            Logger.debug(this.getClass().getName(), "----------------------- issueHttpCall ");

            String parameters = "";
            if (httpRequest.getParams() != null) {
                parameters = httpRequest.getParams().toString();
            }

            URL requestURL = new URL(httpRequest.getURL());

            httpConnection = new DefaultHttpClient();

            // Zero keeps the client's default socket timeout; any other value is applied in
            // milliseconds.
            if (httpRequest.timeout != 0) {
                httpConnection.getParams().setParameter("http.socket.timeout", new Integer(httpRequest.timeout));
            }
            BasicHttpContext localcontext = new BasicHttpContext();
            // Every request uses the static cookie store from HttpEngine, so cookies set by one
            // response are sent on later requests.
            localcontext.setAttribute(ClientContext.COOKIE_STORE, HttpEngine.cookieStore);
            HttpGet httpget = new HttpGet(requestURL.toURI());
            httpget.setHeader("Accept-Encoding", "gzip,deflate,bzip2,sdch");
            httpget.setHeader("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");
            if (parameters.length() > 0) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("body", parameters));

            }

            httpget.setHeader("X-X2TV-LOCALE", App.currentLanguage);
            httpget.setHeader("X-X2TV-ClientVersion", App.getVersionName());
            httpget.setHeader("User-Agent", App.userAgent);
            Logger.debug(this.getClass().getName(), "----------------------- CALLING ");
            HttpResponse response = httpConnection.execute(httpget, localcontext);
            Logger.debug(this.getClass().getName(), "----------------------- DONE ");
            if (cancelled) {
                return false;
            }
            httpRequest.httpResponseCode = response.getStatusLine().getStatusCode();
            HttpEntity resEntity = response.getEntity();
            // Only 100 or a 2xx status with an entity counts as success; for example, a 404 or a
            // 204 without an entity sets ret false and triggers the failure callback.
            if ((httpRequest.httpResponseCode == 100 || (httpRequest.httpResponseCode >= 200 && httpRequest.httpResponseCode <= 299)) && resEntity != null) {
                httpRequest.httpContentLength = resEntity.getContentLength();
                httpRequest.httpContentType = resEntity.getContentType().toString();
                httpRequest.httpResponse = response;
                httpInStream = resEntity.getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[HTTP_BUFFER_SIZE];
                int bytesRead = 0;
                // Reads until the stream reports no more bytes; the full body is held in memory.
                do {
                    bytesRead = httpInStream.read(b, 0, b.length);
                    if (bytesRead > 0) {
                        baos.write(b, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                httpRequest.httpContent = baos.toByteArray();
                ret = true;
            } else {
                ret = false;
                debug("issueHttpCall() FAIL code=" + httpRequest.httpResponseCode + "  url=" + httpRequest.getURL());
            }
        } catch (SocketTimeoutException timeoutException) {
            // ret stays true here, but the -1 code routes the request to the failure callback
            // below.
            httpRequest.httpResponseCode = -1;
        } catch (Throwable e) {
            Logger.debug(this.getClass().getName(), "Error in issueHttpCall()", e);
            ret = false;
        } finally {
            // Each request gets its own client, so its connection manager is shut down on every
            // exit path.
            if (httpInStream != null) {
                try {
                    httpInStream.close();
                } catch (Exception ex) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.getConnectionManager().shutdown();
                } catch (Exception ex) {
                }
            }

            // Callbacks run on the worker thread; data-ready needs both a true result and a code
            // other than -1, and neither callback fires once active is false.
            if (ret && httpRequest.httpResponseCode != -1) {
                if (httpRequest.getCaller() != null && active) {
                    httpRequest.getCaller().onHttpDataReady(httpRequest);
                }
            } else {
                if (httpRequest.getCaller() != null && active) {
                    httpRequest.getCaller().onHttpDataFailure(httpRequest);
                }
            }
        }

        return ret;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Delegates the check to the platform's default HostnameVerifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Builds a GET request whose data object is carried through to the listener unchanged; no
     * params text is set.
     */
    public void HttpGetData(int httpRequestType, HttpEngineListener httpCaller, String httpURL, Object httpData, int timeout) {
        HttpRequest newRequest = new HttpRequest();
        newRequest.httpRequestType = httpRequestType;
        newRequest.setCaller(httpCaller);
        newRequest.setURL(httpURL);
        newRequest.setMethod("GET");
        newRequest.setData(httpData);
        newRequest.timeout = timeout;
        addRequest(newRequest);
    }
}
