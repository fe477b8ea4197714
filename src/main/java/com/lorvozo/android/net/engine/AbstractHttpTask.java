/*
 * Runs one HTTP exchange on whatever thread calls run(): it builds a DefaultHttpClient if none was
 * given, turns the Request into a URI and a GET, DELETE, PUT or POST, adds user agent and custom
 * headers, executes it and checks the status code against an accepted list. An accepted response
 * body is read fully into memory and passed to the subclass through handleResponse, while any
 * Throwable raised along the way goes to handleError instead. The static HttpContext, when set, is
 * shared by every task's execute call. Subclasses may widen the accepted codes with
 * addOkStatusCode, which must happen before run.
 */
package com.lorvozo.android.net.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * An abstract class delegating the behavior of a single task
 * of execution that a network service can register.
 * 
 * After being enqueued in the background service, a new task
 * will invoke its run() method.
 */
public abstract class AbstractHttpTask implements Runnable {	
	
	/**
	 * Neither default is read in this class; initHttpClient takes both timeouts from the Request.
	 */
	public static int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
	public static int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;
	
	/**
	 * Rebuilt by setupConnection at the start of every run and used to create the request object.
	 */
	protected URI uri;
	protected Request request;
	/**
	 * A client passed to the constructor is kept as is, so its timeouts, schemes and interceptors
	 * are the caller's and no gzip handling is added.
	 */
	protected DefaultHttpClient httpClient;
	protected HttpResponse httpResponse;
	protected String url;
	protected long startTime;
	/**
	 * Static, so one context is shared by all tasks; getHttpContext returns it to run.
	 */
	protected static BasicHttpContext httpContext;
	/**
	 * Used only for requests that enable the default agent, and then it takes precedence over the
	 * request's own agent.
	 */
	public static String defaultUserAgent = null;
	/**
	 * Filled by init with 200 and 206; run treats every other status as a failure.
	 */
	private ArrayList<Integer> okStatusCode;
	/**
	 * Assigned only in the three-argument handleResponse, so it stays null until a body has been
	 * read.
	 */
	private Header[] responseHeaders;
	/**
	 * Consulted only when initHttpClient builds an https client.
	 */
	private SocketFactory socketFactory;
	
	/**
	 * Set the basic HTTP context to be used in all requests
	 */
	public static void setDefaultHttpContext(BasicHttpContext requestContext) {
		// Affects every task run afterwards, since the field is static.
		httpContext = requestContext;
	}
	
	/**
	 * No client is set here, so initHttpClient creates one on the first run.
	 */
	public AbstractHttpTask(Request request) {
		this.request = request;
		init();
	}
	
	public AbstractHttpTask(Request request, DefaultHttpClient httpClient) {
		this(request);
		this.httpClient = httpClient;
		// The chained constructor already ran init; this call gives a fresh list that again holds
		// only 200 and 206.
		init();
	}
	
	private void init() {
		okStatusCode = new ArrayList<Integer>();
		okStatusCode.add(HttpStatus.SC_OK);
		okStatusCode.add(HttpStatus.SC_PARTIAL_CONTENT);
	}

	/**
	 * Takes effect only if called before run, which reads the list during the status check; a
	 * duplicate is harmless because the check stops at the first match.
	 */
	protected void addOkStatusCode(int code) {
		okStatusCode.add(code);
	}
	
	/**
	 * Only used for https and only when set before run builds the client; it has no effect on a
	 * client passed to the constructor.
	 */
	public void setSocketFactory(SocketFactory channel) {
		this.socketFactory = channel;
	}
	
	public static BasicHttpContext getDefaultHttpContext() {
		return httpContext;
	}
	
	protected abstract AbstractHttpTask clone();

	/**
	 * Whether gzip encoding is requested and gzip responses are decompressed
	 */
	public boolean supportsGZipEncoding() {
		// Read once, when initHttpClient builds the client; returning false skips both gzip
		// interceptors.
		return true;
	}
	
	public Request getRequest() {
		return this.request;
	}

	/**
	 * Return the context of the current connection
	 */
	public BasicHttpContext getHttpContext() {
		// Every task returns the same static context, so attributes stored in it during one
		// request are visible to later requests.
		return AbstractHttpTask.getDefaultHttpContext();
	}
	
	protected void setupConnection() throws Exception {
		// An explicit URI string takes precedence; otherwise the URI is assembled from the
		// request's parts.
		if (this.request.getUri() == null) {
			int port = request.getPort();
			uri = URIUtils.createURI(request.getScheme(),
					request.getHost(),
					port == 80 ? -1 : port,
					request.getEndpoint(),
					request.getParams().isEmpty() ? null : 
						URLEncodedUtils.format(request.getParams(), "UTF-8"), null);
			
		} else {
			uri = URI.create(request.getUri());
		}
	}

	protected void initHttpClient() {
		if (httpClient == null) {
			// Setup Base Http Client
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, request.getHttpConnectionTimeout());
			HttpConnectionParams.setSoTimeout(params, request.getSocketTimeout());
			// For https, only an https scheme on port 443 is registered on a single-connection
			// manager, using the custom socket factory if set, else the default SSL one.
			if (request.getScheme().equals("https")) {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("https", 
						socketFactory == null ? SSLSocketFactory.getSocketFactory() : this.socketFactory, 
								443));

				httpClient = new DefaultHttpClient(new SingleClientConnManager(params, schemeRegistry), params);
			} else {
				httpClient = new DefaultHttpClient(params);
			}

			if (supportsGZipEncoding()) {
				// Ask for gzip content and transparently decompress gzip responses
				httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
						// An Accept-Encoding header set by the caller is left untouched.
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});
				// If any Content-Encoding element is gzip, the entity is swapped for one that
				// decompresses on read, and the scan stops at that first match.
				httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
					public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							Header ceheader = entity.getContentEncoding();
							if (ceheader != null) {
								HeaderElement[] codecs = ceheader.getElements();
								for (int i = 0; i < codecs.length; i++) {
									if (codecs[i].getName().equalsIgnoreCase("gzip")) {
										response.setEntity(
												new GzipDecompressingEntity(response.getEntity())); 
										return;
									}
								}
							}
						}
					}
				});
			}	
		}
	}

	public Header[] getResponseHeaders() {
		return this.responseHeaders;
	}
	
	/**
	 * Headers are stored before delegating so the subclass can read them through
	 * getResponseHeaders.
	 */
	protected void handleResponse(byte[] data, String contentType, Header[] headers) throws Exception {
		// for debugging
		if (this.request.printResponseString) {
			try {
				System.out.println(new String(data));
			} catch (Throwable t) {
				//ignore
			}
		}
		this.responseHeaders = headers;
		handleResponse(data, contentType);
	}

	protected abstract void handleResponse(byte[] data, String contentType) throws Exception;

	/**
	 * Copies the stream in 8 KB chunks until -1; contentLength is not used, which matters for gzip
	 * bodies reporting -1.
	 */
	protected void readData(InputStream bufferStream, long contentLength, String responseContentType, Header[] headers) throws Exception {
		int bytes = 0;
		byte[] buf = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((bytes = bufferStream.read(buf)) != -1) {
			baos.write(buf, 0, bytes);
		}
		baos.flush();
		byte[] responseData = baos.toByteArray();
		baos.close();
		handleResponse(responseData, responseContentType, headers);		
	}
	
	protected abstract void handleError(Throwable error);
	
	/**
	 * Order matters: the client must exist before execute, and setupConnection must fill uri
	 * before the request object is built from it.
	 */
	public void run()
	{
		HttpRequestBase httpRequestBase = null;
		try {
			initHttpClient();
			setupConnection();

			// Methods compare case-sensitively; anything not exactly GET, DELETE or PUT, such as
			// "get", is sent as a POST.
			if (request.getMethod().equals("GET")) {
				httpRequestBase = new HttpGet(uri);
			} else if (request.getMethod().equals("DELETE")) {
				httpRequestBase = new HttpDelete(uri);
			} else if (request.getMethod().equals("PUT")) {
				httpRequestBase = new HttpPut(uri);
			} else {
				HttpPost httpPost = new HttpPost(uri);
				// Body sources are tried in order: prebuilt entity, file, raw bytes, then form
				// params encoded as UTF-8.
				if (request.getHttpEntity() != null) {
					httpPost.setEntity(request.getHttpEntity());
				} else if (request.getPostFile() != null) {
					httpPost.setEntity(new FileEntity(request.getPostFile(), request.getPostContentType()));
					httpPost.setHeader("Content-Type", request.getPostContentType());
				} else if (request.getPostData() != null) {
					httpPost.setEntity(new ByteArrayEntity(request.getPostData()));
					httpPost.setHeader("Content-Type", request.getPostContentType());
				} else {
					List<BasicNameValuePair> paramList = request.getPostParams();
					HttpEntity entity = null;
					try {
						entity = new UrlEncodedFormEntity(paramList, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
					httpPost.addHeader(entity.getContentType());
					httpPost.setEntity(entity);
				}
				httpRequestBase = httpPost;
			}
			// time calculation purpose
			startTime = System.currentTimeMillis();
			if (request.printRequestURI) System.out.println("Requesting:"+ httpRequestBase.getURI().toString());

			if (request.isDefaultUserAgentEnabled() && defaultUserAgent!=null) {
				httpRequestBase.addHeader("User-Agent", defaultUserAgent);	
			} else if (request.getUserAgent() != null) {
				httpRequestBase.addHeader("User-Agent", request.getUserAgent());
			}

			HashMap<String, String> requestHeaders = request.getRequestHeaders();
			if (requestHeaders != null && !requestHeaders.isEmpty()) {
				Iterator<String> iter = requestHeaders.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// addHeader appends, so a custom header can sit beside one added above with
					// the same name.
					httpRequestBase.addHeader(key, requestHeaders.get(key));
				}
			}

			// With no shared context, the client's own default context is used.
			if (getHttpContext() == null) {
				httpResponse = httpClient.execute(httpRequestBase);
			} else {
				httpResponse = httpClient.execute(httpRequestBase, getHttpContext());
			}

			boolean gotOK = false;
			int status = httpResponse.getStatusLine().getStatusCode();
			Iterator<Integer> statusIter = okStatusCode.iterator();
			while (statusIter.hasNext()) {
				if (status == statusIter.next()) {
					gotOK = true;
					break;
				}
			}
			if (!gotOK) {
				// The exception reaches handleError through the catch below, so the body of a
				// rejected response is never read.
				throw new UnsupportedResponseCodeException(status,
						"Response status code ("+ status +") not supported: "+ httpRequestBase.getURI());
			} 

			long contentLength = httpResponse.getEntity().getContentLength();
			InputStream bufferStream = httpResponse.getEntity().getContent();
			Header ct = httpResponse.getEntity().getContentType();
			String contentType = ct!=null?ct.getValue():null;
			readData(bufferStream, contentLength, contentType, httpResponse.getAllHeaders());
			bufferStream.close();			

		} catch (Throwable t) {
			// Every Throwable, including Errors and failures thrown by handleResponse, ends here
			// rather than escaping the executor thread.
			handleError(t);
		} finally {
			if (httpRequestBase != null) {
				try {
					// Aborting releases the connection whether the exchange succeeded or failed,
					// which the single-connection manager needs before another request.
					httpRequestBase.abort();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Each getContent call wraps a fresh GZIPInputStream around the wrapped entity's stream.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}
		public InputStream getContent() throws IOException, IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}
		/**
		 * The decompressed size is unknown, so -1 is reported.
		 */
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}	

}
