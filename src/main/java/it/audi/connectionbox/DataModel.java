/*
 * Holds session state for the whole process in one lazily created instance: login flag, cookie
 * header text, channel id, user names, EUI, itinerary mode, orientation flag and access level. Of
 * these, only the access level is also written to Settings; every other field lives only in
 * memory.
 */
package it.audi.connectionbox;

public class DataModel {
	
	private static DataModel instance;
	
	private int itineraryMode;
	private String cookieHeaders;
	private String channelID;
	private String x2TVUsername;
	private String eui;
	private String displayName;

	private boolean loggedIn;

    /**
     * -2 means the level has not been loaded yet. getAccessLevel then reads it from Settings once
     * and caches the result.
     */
    private int accessLevel = -2;

    private boolean orientationChanged = false;

    public boolean isOrientationChanged() {
        return orientationChanged;
    }

    public void setOrientationChanged(boolean orientationChanged) {
        this.orientationChanged = orientationChanged;
    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static DataModel getInstance() {
		if (instance == null) {
			instance = new DataModel();
		}
		return instance;
	}
	
	public void setX2TVUsername(String x2TVUsername) {
		this.x2TVUsername = x2TVUsername;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setEui(String eui) {
		this.eui = eui;
	}
	
	public String getEui() {
		return eui;
	}
	
	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		// Written both to the field and to Settings, so later reads agree with the stored value.
		Settings.getInstance().setAccessLevel(accessLevel);
	}
	
	public int getAccessLevel() {
		// Example: on the first call the field is -2, so a stored level of 3 is fetched and kept.
		// Later calls return 3 without going back to Settings.
		if (accessLevel == -2) {
			accessLevel = Settings.getInstance().getAccessLevel();
		}
		return accessLevel;
	}
	
	public String getX2TVUsername() {
		return x2TVUsername;
	}
	
	public void setItineraryMode(int itineraryMode) {
		this.itineraryMode = itineraryMode;
	}
	
	public int getItineraryMode() {
		return itineraryMode;
	}
	
	public void setCookieHeaders(String cookieHeaders) {
		this.cookieHeaders = cookieHeaders;
	}
	
	public String getCookieHeaders() {
		return cookieHeaders;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}
	
	public String getChannelID() {
		return channelID;
	}
	
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
