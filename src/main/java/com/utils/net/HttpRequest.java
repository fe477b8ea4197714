/*
 * Holds one request and, after execution, its result. The engine reads the URL, timeout and
 * listener, then writes the status, content type, length, body and raw response back into this
 * object before passing it to the listener.
 */
package com.utils.net;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class HttpRequest {

    /**
     * Copied from HttpGetData's argument and returned unchanged by GetType.
     */
    public int httpRequestType;
    private Object httpData;
    private HttpEngineListener httpCaller;
    private String httpURL, httpMethod, httpParams;
    /**
     * The HTTP status, or -1 after a socket timeout.
     */
    public int httpResponseCode;
    public HttpResponse httpResponse;
    public String httpContentType;
    public long httpContentLength;
    public byte[] httpContent;
    public HashMap<String, String> files;
    public HashMap<String, String> paramsMap;
    public String multipartBoundary;
	public int timeout;

    public int GetType() {
        return httpRequestType;
    }

    public String getURL() {
        return httpURL;
    }

    public void setURL(String newURL) {
        httpURL = newURL;
    }

    public String getMethod() {
        return httpMethod;
    }

    public void setMethod(String newMethod) {
        httpMethod = newMethod;
    }

    public String getParams() {
        return httpParams;
    }

    public void setParams(String newParams) {
        httpParams = newParams;
    }

    public void setCaller(HttpEngineListener caller) {
        this.httpCaller = caller;
    }

    public HttpEngineListener getCaller() {
        return httpCaller;
    }

    public void setData(Object data) {
        this.httpData = data;
    }

    /**
     * The map is created on first use; reusing a parameter name replaces the earlier filename.
     */
    public void addFile(String param_name, String filename) {
        if (files == null) {
            files = new HashMap<>();
        }
        files.put(param_name, filename);
    }

    public Object getData() {
        return httpData;
    }
}
