/*
 * Sets up process-wide state for the app and registers itself as a static singleton as soon as it
 * is constructed. onCreate reads the app name and version and builds a user-agent string from
 * them. It also puts one shared cookie store into the default HTTP context that AbstractHttpTask
 * uses, and configures GPSManager. Fonts loaded from assets are cached by path, so repeated calls
 * reuse one Typeface. onTerminate tears down the itinerary and GPS managers and clears the cached
 * user agent and fonts.
 */
package it.audi.connectionbox;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.webkit.WebView;

import com.lorvozo.android.BaseApplication;
import com.lorvozo.android.manager.GPSManager;
import com.lorvozo.android.net.engine.AbstractHttpTask;

import it.audi.connectionbox.manager.ItineraryManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;

public class AudiConnectionBoxApplication extends BaseApplication {
	
	/**
	 * The singleton is published here, before onCreate runs, so getInstance already returns this
	 * object while applicationName, userAgent, typefaceMap and cookieStore are still unset.
	 */
	public AudiConnectionBoxApplication() {
		instance = this;
	}
	
    @Override
    protected String getLoggerTag() {
        return Constants.LOG_TAG;
    }
	
	private static AudiConnectionBoxApplication instance;
	private String applicationName, applicationVersion;
	private Typeface normalFont = null;
	private Map<String, Typeface> typefaceMap;
	private String userAgent = "";
	private BasicCookieStore cookieStore;
	
	@Override
	public void onCreate() {
		super.onCreate();
		log.d("APPLICATION onCreate()");
		applicationName = getString(R.string.app_name);
		typefaceMap = new HashMap<String, Typeface>();
		
		try {
			// If the package lookup fails, the version falls back to "", which makes the user
			// agent read "Name/ " followed by the WebView agent.
			applicationVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			applicationVersion = "";
		}
		
		// Example: name "Box" and version "1.2" give "Box/1.2 " followed by the platform WebView's
		// default user-agent string.
		userAgent = applicationName + "/" + applicationVersion + " " + new WebView(this).getSettings().getUserAgentString();
		log.d(this, "USER AGENT " + userAgent);
		
		// The same cookieStore instance is put into the default context and returned by
		// getCookieStore, so cookies kept by tasks that use that context can be read here.
		cookieStore = new BasicCookieStore();

        BasicHttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		AbstractHttpTask.setDefaultHttpContext(httpContext);
		
		GPSManager.LOCATION_MIN_DISTANCE = 0;
		GPSManager.getInstance().allowPassiveProvider(true);
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	@Override
	public void onTerminate() {
		ItineraryManager.getInstance().destroy();
		GPSManager.getInstance().destroy();
        userAgent = "";
		log.d("APPLICATION onTerminate()");
        log = null;
		instance = null;
        typefaceMap.clear();
	}
	
	@Override
	public void destroy() {
		log.d("APPLICATION destroy()");
		System.exit(0);
	}
	
	public static AudiConnectionBoxApplication getInstance() {
		return instance;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
	
	public String getApplicationVersion() {
		return applicationVersion;
	}
	
	/**
	 * A null path returns the lazily loaded FONT_NORMAL face. Any other path is looked up in
	 * typefaceMap and, on the first miss, loaded from assets and stored, so each path is read from
	 * assets once.
	 */
	public Typeface getFont(String fontPath) {
		Typeface normal;
		if (fontPath == null) {
			normal = getNormalFont();
		} else {
			normal = typefaceMap.get(fontPath);
			if (normal == null) {
				normal = Typeface.createFromAsset(getAssets(), fontPath);
				typefaceMap.put(fontPath, normal);
			}
		}
		return normal;
	}
	
	/**
	 * Loaded on the first call and then reused, independently of typefaceMap.
	 */
	private Typeface getNormalFont() {
		if (normalFont == null) {
			normalFont = Typeface.createFromAsset(getAssets(), Constants.FONT_NORMAL);
		}
		return normalFont;
	}
	
	public BasicCookieStore getCookieStore() {
		return cookieStore;
	}
}
