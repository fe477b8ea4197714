/*
 * Entry in the timeline list, holding a frame id, order, timestamp, image URL, title, push user
 * and three image-state flags (fetched, faded, fading). The flags are only stored here; callers
 * drive them. destroy releases the image from ImageCache under a key built from frameId and
 * timestamp, so changing either field changes the key that destroy releases.
 */
package com.evdario.model;

import com.utils.ImageCache;

public class TimelineObject {
	
	private String frameId;
	private long order;
	private long timestamp;
	private String imageUrl;
	private String title;
	private boolean imageFetched;
	private boolean imageFaded;
	private boolean imageFading;
	private String pushUser;

	public TimelineObject(String frameId){
		this.frameId = frameId;
	}
	
	/**
	 * The int timestamp is widened into the long field; order stays 0 and all flags stay false.
	 */
	public TimelineObject(String frameId, int timestamp, String imageUrl, String title){
		this.frameId = frameId;
		this.timestamp = timestamp;
		this.imageUrl = imageUrl;
		this.title = title;
	}
	
	public String getFrameId() {
		return frameId;
	}
	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}
	public long getOrder() {
		return order;
	}
	public void setOrder(long order) {
		this.order = order;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isImageFetched() {
		return imageFetched;
	}

	public void setImageFetched(boolean imageFetched) {
		this.imageFetched = imageFetched;
	}

	public void setImageFaded(boolean imageFaded) {
		this.imageFaded = imageFaded;
	}

	public boolean isImageFaded() {
		return imageFaded;
	}

	public void setImageFading(boolean imageFading) {
		this.imageFading = imageFading;
	}

	public boolean isImageFading() {
		return imageFading;
	}

	public void setPushUser(String pushUser) {
		this.pushUser = pushUser;
	}

	public String getPushUser() {
		return pushUser;
	}
	
    public void destroy()
    {
		// For example, frameId "f7" with timestamp 1200 gives the key "f7_1200", and a null
		// frameId gives "null_1200".
		String id = this.frameId + "_" + this.timestamp;
		ImageCache.getInstance(1).release(id, this.imageUrl, "");  
    }

}
