/*
 * Mutable record of one user activity: who acted (username, display name, image URL), when, the
 * message and activity text, and the frame, channel, icon, action and page it refers to, each with
 * a thumbnail URL. Four boolean flags track which images callers have fetched; this class only
 * stores them. destroy releases the user image, either the frame or the channel thumbnail
 * depending on type, and the action thumbnail from ImageCache. All three are keyed by this
 * activity's id, so the id in place when destroy runs is the key released.
 */
package com.evdario.model;

import com.utils.ImageCache;

public class UserActivity {

	/**
	 * Type value that makes destroy release the frame thumbnail instead of the channel thumbnail.
	 */
	public static final String ACTION = "action";
	
	private String id;
	/**
	 * destroy compares this against ACTION; any other value, including null, selects the channel
	 * thumbnail.
	 */
	private String type;
	private String urlUserImage;
	private String username;
	private String displayName;
	private long timestamp;
	private String activityString;
	private String message;
	private String urlActionThumb;
	private String frameId;
	private String urlFrameThumb;
	private String frameTitle;
	private String iconId;
	private String iconLabel;
	private String channelId;
	private String channelTitle;
	private String urlChannelThumb;
	private String actionLabel;
	private String pageId;
	/**
	 * These flags are set and read only by callers, and destroy does not reset them.
	 */
	private boolean userImageFetched;
	private boolean frameThumbFetched;
	private boolean actionThumbFetched;
	private boolean channelThumbFetched;
	
	/**
	 * Every field starts null, zero or false, and callers fill it through setters.
	 */
	public UserActivity(){
	
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrlUserImage() {
		return urlUserImage;
	}

	public void setUrlUserImage(String urlUserImage) {
		this.urlUserImage = urlUserImage;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getActivityString() {
		return activityString;
	}

	public void setActivityString(String activityString) {
		this.activityString = activityString;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrlActionThumb() {
		return urlActionThumb;
	}

	public void setUrlActionThumb(String urlActionThumb) {
		this.urlActionThumb = urlActionThumb;
	}

	public String getFrameId() {
		return frameId;
	}

	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}

	public String getUrlFrameThumb() {
		return urlFrameThumb;
	}

	public void setUrlFrameThumb(String urlFrameThumb) {
		this.urlFrameThumb = urlFrameThumb;
	}

	public String getFrameTitle() {
		return frameTitle;
	}

	public void setFrameTitle(String frameTitle) {
		this.frameTitle = frameTitle;
	}

	public String getIconLabel() {
		return iconLabel;
	}

	public void setIconLabel(String iconLabel) {
		this.iconLabel = iconLabel;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getUrlChannelThumb() {
		return urlChannelThumb;
	}

	public void setUrlChannelThumb(String urlChannelThumb) {
		this.urlChannelThumb = urlChannelThumb;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public boolean isUserImageFetched() {
		return userImageFetched;
	}

	public void setUserImageFetched(boolean userImageFetched) {
		this.userImageFetched = userImageFetched;
	}
	

	public boolean isFrameThumbFetched() {
		return frameThumbFetched;
	}

	public void setFrameThumbFetched(boolean frameThumbFetched) {
		this.frameThumbFetched = frameThumbFetched;
	}

	public boolean isActionThumbFetched() {
		return actionThumbFetched;
	}

	public void setActionThumbFetched(boolean actionThumbFetched) {
		this.actionThumbFetched = actionThumbFetched;
	}

	public boolean isChannelThumbFetched() {
		return channelThumbFetched;
	}

	public void setChannelThumbFetched(boolean channelThumbFetched) {
		this.channelThumbFetched = channelThumbFetched;
	}

    /**
     * Three cache entries are released, all under id. ACTION.equals(type) is called on the
     * constant, so a null type safely takes the else branch and releases the channel thumbnail.
     */
    public void destroy()
    {
		// The user image is released for every type, even when urlUserImage is null.
		ImageCache.getInstance(1).release(this.id, this.urlUserImage, "");
		// Chose the right url key
		if(ACTION.equals(type))
			ImageCache.getInstance(1).release(this.id, this.urlFrameThumb, "");
		else
			ImageCache.getInstance(1).release(this.id, this.urlChannelThumb, "");
		
		// The action thumbnail is released for both branches, including when its URL is null.
		ImageCache.getInstance(1).release(this.id, this.urlActionThumb, "");
    }
}
