/*
 * Mutable description of one HTTP call, read by the tasks. It holds the method, target (scheme,
 * host, port, endpoint or full uri), query and POST parameters, headers, body (bytes, file or
 * entity), user agent and print flags. Defaults are GET, http, form-urlencoded POST content, the
 * default user agent and 30-second timeouts.
 */
package com.lorvozo.android.net.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

public class Request {

	
	private String host;
	private String cacheDir;
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	
	/**
	 * Milliseconds.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	
	/**
	 * Created on the first addRequestHeader, so getRequestHeaders returns null before that.
	 */
	protected HashMap<String, String> requestHeaders;
	
	private int port;
	private String endpoint;
	
	public String userAgent=null;
	
	private String uri;

	private  String method = METHOD_GET;

	private  String postContentType = "application/x-www-form-urlencoded";
	private byte[] postData;
	private File postFile;
	private String scheme = "http";
	
	protected boolean printRequestURI = false;
	protected boolean printResponseString = false;
	protected boolean useDefaultUserAgent = true;
	
	protected List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	protected List<BasicNameValuePair> postParams= new ArrayList<BasicNameValuePair>();
	private HttpEntity httpEntity;
	
	/**
	 * Null keys or values are dropped; repeated keys are kept as separate pairs.
	 */
	public void addRequestParam(String key, String value) {
		if (key != null && value != null)
			params.add(new BasicNameValuePair(key, value));
	}
	
	public void addPOSTRequestParam(String key, String value) {
		if(key != null && value != null)
			postParams.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this request.
	 */
	public List<BasicNameValuePair> getParams(){
		return this.params;
	}
	
	public List<BasicNameValuePair> getPostParams(){
		return this.postParams;
	}
	

	public String getMethod() {
		return method;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		// A custom agent, even null, turns the default agent off.
		this.setUseDefaultUserAgent(false);
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
	
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public byte[] getPostData() {
		return postData;
	}

	public void setPostData(final byte[] postData) {
		// Switches to POST; a later setMethod call overrides this.
		setMethod(Request.METHOD_POST);
		this.postData = postData;
	}
	public String getPostContentType() {
		return postContentType;
	}

	public void setPostContentType(final String postContentType) {
		this.postContentType = postContentType;
	}

	public void setUri(String s){
		uri=s;
	}
	public String getUri(){
		return uri;
	}

	/**
	 * Both timeouts return the fixed defaults; no setter exists for them.
	 */
	public int getSocketTimeout() {
        return DEFAULT_SOCKET_TIMEOUT;
    }

    public int getHttpConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT;
    }

	public void setUseDefaultUserAgent(boolean value){
		this.useDefaultUserAgent = value;
	}
	
	public boolean isDefaultUserAgentEnabled(){
		return useDefaultUserAgent;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	public HashMap<String, String> getRequestHeaders() {
		return requestHeaders;
	}
	
	
	public void setPrintRequestURI(boolean printRequestURI) {
		this.printRequestURI = printRequestURI;
	}

	public void setPrintResponseString(boolean printResponseString) {
		this.printResponseString = printResponseString;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public void setPostFile(final File file) {
		setMethod(Request.METHOD_POST);
		this.postFile = file;
	}

	public File getPostFile() {
		return postFile;
	}

	public void addRequestHeader(String key, String value) {
		if(requestHeaders == null){
			requestHeaders = new HashMap<String, String>();
		}
		// A repeated key replaces the earlier value, so each header name keeps one value.
		requestHeaders.put(key, value);
	}
	
	public HttpEntity getHttpEntity() {
		return httpEntity;
	}

	
	public void setHttpEntity(HttpEntity httpEntity) {
		// Unlike setPostData and setPostFile, this leaves the method unchanged.
		this.httpEntity = httpEntity;
	}
	
	
}
