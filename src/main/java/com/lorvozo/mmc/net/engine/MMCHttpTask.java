/*
 * Performs one HTTP GET for a Request and hands the whole response body to
 * request.expectedResponse, which parses it and notifies the service of completion or failure. run
 * calls setupConnection, which creates the client on first use and builds the URI from the
 * request's params followed by the static defaultParams. run then copies the static defaultHeaders
 * onto the request, executes it with the shared static context when one is set, requires status
 * 200 (and a PNG content type for image tasks), buffers the body and calls handleResponse. The two
 * static maps and the context are shared by every task, and MMCServiceConnector writes to the maps
 * after successful responses.
 */
package com.lorvozo.mmc.net.engine;

import com.lorvozo.android.BaseApplication;
import com.lorvozo.mmc.net.MMCService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MMCHttpTask implements Runnable {

	/*
	 * CONSTANTS
	 */
	public static final String MIMETYPE_XML = "text/xml";
	public static final String MIMETYPE_PNG = "image/png";

	/**
	 * Copied onto every request in run, and setHeader replaces an earlier value of the same name.
	 * MMCServiceConnector puts the client-info value here when its type is 0.
	 */
	public static final Map<String, String> defaultHeaders = new HashMap<String, String>();
	/**
	 * Appended after each request's own params, so a key present in both maps appears twice in the
	 * query. MMCServiceConnector puts the client-info value here when its type is not 0.
	 */
	public static final Map<String, String> defaultParams = new HashMap<String, String>();
	protected static BasicHttpContext httpContext;

	public static void setDefaultHttpContext(BasicHttpContext httpContext) {
		MMCHttpTask.httpContext = httpContext;
	}

	/**
	 * Set only through setIsImage. When it is true, run turns a 200 response whose Content-Type is
	 * not exactly image/png (compared case-insensitively) into a failure.
	 */
	private boolean isImage = false;

	public void setIsImage() {
		isImage = true;
	}

	public static BasicHttpContext getDefaultHttpContext() {
		return httpContext;
	}

	public BasicHttpContext getHttpContext() {
		return getDefaultHttpContext();
	}

	protected URI uri;
	protected String url;
	private DefaultHttpClient httpClient;
	protected MMCService service;
	protected Request request;
	protected HttpResponse httpResponse;

	public MMCHttpTask(Request request, MMCService service) {
		super();
		this.service = service;
		this.request = request;
	}

	/**
	 * Always true here, so initHttpClient always installs both gzip interceptors. A subclass that
	 * returns false gets responses that are not decompressed.
	 */
	public boolean supportsGZipEncoding() {
		return true;
	}

	
	protected void setupConnection() throws Exception {
		if (this.httpClient == null) {
			initHttpClient();
		}

		// Request params come first, in the Hashtable's enumeration order, and default params
		// follow. For example, params {id=5} with default {BWB-ClientInfo=x} give the query
		// id=5&BWB-ClientInfo=x.
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();
		Enumeration<String> en = request.params.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			qparams.add(new BasicNameValuePair(key, request.params.get(key)));
		}
		
		//Add default query params
		for (Map.Entry<String,String> entry : defaultParams.entrySet()) {
			qparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		uri = URIUtils.createURI("http", MMCService.HOST, MMCService.PORT != 80 ? MMCService.PORT
				: 0, MMCConstants.BASE_URL_APP + request.endpoint,
				URLEncodedUtils.format(qparams, "UTF-8"), null);

	}

	protected void initHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		// The 30000 ms connect timeout and the 30000 ms socket read timeout are applied
		// separately, so a slow server can take longer than 30 s in total as long as no single
		// wait exceeds either limit.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		httpClient = new DefaultHttpClient(httpParams);

		if (supportsGZipEncoding()) {
			httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

				public void process(final HttpRequest request, final HttpContext context)
						throws HttpException, IOException {
					// The interceptor runs inside execute, after run has copied defaultHeaders. An
					// Accept-Encoding value placed in defaultHeaders therefore wins over this gzip
					// default.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}

			});

			httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

				public void process(final HttpResponse response, final HttpContext context)
						throws HttpException, IOException {
					HttpEntity entity = response.getEntity();
					Header ceheader = entity.getContentEncoding();
					if (ceheader != null) {
						HeaderElement[] codecs = ceheader.getElements();
						for (int i = 0; i < codecs.length; i++) {
							// At the first gzip element the entity is wrapped once and the method
							// returns, so a repeated gzip element cannot wrap the entity twice.
							if (codecs[i].getName().equalsIgnoreCase("gzip")) {
								BaseApplication.log.d(this,
										"intercepted gzip encoding, decompressing");
								response.setEntity(new GzipDecompressingEntity(response
										.getEntity()));
								return;
							}
						}
					}
				}

			});
		}

	}

	/**
	 * Called with the raw response data before it is parsed
	 * 
	 * @param data
	 */
	protected void traceResponse(byte[] data) {
		Request.getSdCardDir();
	}

	/**
	 * Order is trace, parse, then notify. If parse throws, the exception reaches run's catch and
	 * the listener gets notifyFailed instead of notifyCompleted.
	 */
	protected void handleResponse(byte[] data) throws Exception {
		traceResponse(data);
		request.expectedResponse.parse(data);
		request.expectedResponse.notifyCompleted(service);
	}

	protected void handleFileSaved(String fileName) throws Exception {
		request.expectedResponse.notifyCompleted(service);
	}

	/**
	 * Called by a thread from the thread pool in case of failure
	 * 
	 * @param failed
	 */
	protected void handleError(Throwable failed) {
		// Any throwable from the failure callback is swallowed, so error reporting cannot throw
		// out of run.
		try {
			request.expectedResponse.notifyFailed(service, failed);
		} catch (Throwable t) {
		}
	}

	
	@Override
	protected MMCHttpTask clone() {
		// The copy shares the same request and service but starts with no client or URI, and with
		// isImage false; subclasses override this to keep their own state.
		MMCHttpTask task = new MMCHttpTask(request, service);
		return task;
	}

	
	
	@Override
	public void run() {
		HttpGet get = null;
		try {
			setupConnection();
			// Only scheme, host and path are logged, so the query string (which may carry the
			// client-info value) and the port are left out.
			MMCService.log.i(this, "Calling URL: " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
			get = new HttpGet(uri);
			MMCService.log.i(this, "About to add default headers... " + defaultHeaders.size());
			for (Map.Entry<String, String> entry : defaultHeaders.entrySet()) {
				MMCService.log.i(this, "- header -> " + entry.getKey() + ": " + entry.getValue());
				get.setHeader(entry.getKey(), entry.getValue());

			}
			long startTime = System.currentTimeMillis();
			if (getHttpContext() == null) {
				httpResponse = httpClient.execute(get);
			} else {
				// The shared context is used for every task's execute, so whatever state it
				// accumulates is seen by later requests.
				httpResponse = httpClient.execute(get, getHttpContext());
			}

			// Any status other than exactly 200, including 204 or a redirect that was not
			// followed, becomes a bare Exception that is routed to handleError.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				MMCService.log.i(this,
						"Response: " + httpResponse.getStatusLine().getStatusCode());
				throw new Exception();

			}

			if (isImage) {
				// The comparison is against the whole header value, so a value such as image/png
				// with extra parameters fails the check.
				if (!httpResponse.getEntity().getContentType().getValue()
						.equalsIgnoreCase(MIMETYPE_PNG)) {
					MMCService.log.i(this, "Image content type error");
					throw new Exception();
				}
			}

			byte[] buffer = new byte[8192];
			long fullSize = httpResponse.getEntity().getContentLength();
			InputStream is = httpResponse.getEntity().getContent();

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int n = 0;
			// Reads to end of stream into memory in 8192-byte chunks. With gzip the stream
			// decompresses on the fly, so data holds the decoded bytes.
			while (-1 != (n = is.read(buffer))) {
				output.write(buffer, 0, n);
			}

			byte[] data = output.toByteArray();
			int len = data.length;
			output = null;
			long duration = System.currentTimeMillis() - startTime;
			handleResponse(data);

		} catch (Exception e) {
			handleError(e);
			e.printStackTrace();
			return;
		} finally {
			try {
				// This runs after both success and failure to shut the request's connection down.
				// get is still null when setupConnection threw, and then there is nothing to
				// abort.
				if (get != null)
					get.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps an entity so that each getContent call returns a new GZIPInputStream over the wrapped
	 * entity's content.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// -1 means unknown length, because the wrapped Content-Length counts compressed bytes
			// and not the decoded size.
			return -1;
		}

	}

}
