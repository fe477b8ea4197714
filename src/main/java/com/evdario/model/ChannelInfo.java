/*
 * Mutable record for one channel: its id, display text, streaming addresses, locale, a favorite
 * flag, and a loaded Bitmap with a fetched flag. Callers fill it through setters or copy another
 * instance with copyFrom. When done, they call destroy, which releases the image from ImageCache
 * under the channel id and image URL and recycles the held Bitmap. copyFrom copies the Bitmap
 * reference, so two copied instances share one Bitmap, and destroying either one recycles it for
 * both.
 */
package com.evdario.model;

import android.graphics.Bitmap;

import com.utils.ImageCache;

public class ChannelInfo {
	private String id;
	private int order;
	private String name;
	private String imageUrl;
	private String description;
	private String streamingType;
	private String streamingUrl;
	private String streamingUrlHigh;
	private String subtitle;
	private String timelineId;
	private String mode;
	private String language;
	private String country;
	private boolean favorite;
	
	/**
	 * Decoded channel image, set by callers and recycled and nulled by destroy.
	 */
	private Bitmap image;
	/**
	 * This flag is only stored here and is not updated when image is assigned, so callers must
	 * keep the two in step.
	 */
	private boolean imageFetched;
	
	/**
	 * Only id is set; every other field stays null, zero or false until a setter or copyFrom fills
	 * it.
	 */
	public ChannelInfo(String id){
		this.id = id;
	}

	/**
	 * Field-by-field shallow copy that includes id, so afterwards this object answers to the
	 * source's id; the Bitmap is shared, not duplicated.
	 */
	public void copyFrom(ChannelInfo ch) {
		this.id = ch.id;
		this.order = ch.order;
		this.name = ch.name;
		this.imageUrl = ch.imageUrl;
		this.description = ch.description;
		this.streamingType = ch.streamingType;
		this.streamingUrl = ch.streamingUrl;
		this.streamingUrlHigh = ch.streamingUrlHigh;
		this.subtitle = ch.subtitle;
		this.timelineId = ch.timelineId;
		this.mode = ch.mode;
		this.language = ch.language;
		this.country = ch.country;
		this.favorite = ch.favorite;
		this.image = ch.image;
		this.imageFetched = ch.imageFetched;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStreamingType() {
		return streamingType;
	}

	public void setStreamingType(String streamingType) {
		this.streamingType = streamingType;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}

	public void setStreamingUrl(String streamingUrl) {
		this.streamingUrl = streamingUrl;
	}

	public void setStreamingUrlHigh(String streamingUrlHigh) {
		this.streamingUrlHigh = streamingUrlHigh;
	}

	public String getStreamingUrlHigh() {
		return streamingUrlHigh;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setTimelineId(String timelineId) {
		this.timelineId = timelineId;
	}

	public String getTimelineId() {
		return timelineId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public boolean isImageFetched() {
		return imageFetched;
	}

	public void setImageFetched(boolean imageFetched) {
		this.imageFetched = imageFetched;
	}

    public void destroy()
    {
    	// The cache entry is released under this channel's id and imageUrl with an empty third
    	// argument, and this runs even when image is null.
    	ImageCache.getInstance(1).release(this.id, this.imageUrl, "");
		if (this.image != null) {
			this.image.recycle();
			// Nulling after recycling makes a repeated destroy skip the recycle, though the cache
			// release runs again.
			this.image = null;
		}
    }

	@Override
	public String toString() {
		// Multi-line dump of every field, prefixed by Object.toString's class@hash; image prints
		// as the Bitmap's own toString or as null.
		return "ChannelInfo ( " + super.toString() + "\n" +
				"id = " + id + "\n" +
				"order = " + order + "\n" +
				"name = " + name + "\n" +
				"imageUrl = " + imageUrl + "\n" +
				"description = " + description + "\n" +
				"streamingType = " + streamingType + "\n" +
				"streamingUrl = " + streamingUrl + "\n" +
				"streamingUrlHigh = " + streamingUrlHigh + "\n" +
				"subtitle = " + subtitle + "\n" +
				"timelineId = " + timelineId + "\n" +
				"mode = " + mode + "\n" +
				"language = " + language + "\n" +
				"country = " + country + "\n" +
				"favorite = " + favorite + "\n" +
				"image = " + image + "\n" +
				"imageFetched = " + imageFetched + "\n" +
				" )";
	}
}
