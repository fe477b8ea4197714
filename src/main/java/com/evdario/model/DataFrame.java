/*
 * Public-field record for one frame: titles, background and action URLs, author and push-user
 * names, orientation data, next-frame scheduling and HTML content. The background Bitmap is
 * private and is replaced through setImageBackground, which recycles the previous one. destroy
 * releases the background from ImageCache instance 0 under the "FRAMEBG" tag and, when present,
 * the user image from instance 1, both keyed by the frame id.
 */
package com.evdario.model;

import android.graphics.Bitmap;

import com.utils.ImageCache;
import com.evdario.C;

import java.util.Date;

public class DataFrame {
	public String id;
	public String frameTitle;
	public String programTitle;
	public String backgroundCacheKey;
	public String urlBackground;
	public int bgHAlign;
	public int bgVAlign;
	public String urlLikes;
	public String urlDiscoverMore;
	public String urlSearchMore;
	public String urlPostComment;
	public String urlRateAndComment;
	public String command;
	public String frameType;
	public String authorUsername;
	public String authorDisplayName;
	public String pushUserUsername;
	public String pushUserDisplayName;
	public String userImageUrl;
	/**
	 * Ends with "username=" so callers can append a username; the host comes from C.MEDIA_HOST.
	 */
	public String userImageBaseUrl = "http://" + C.MEDIA_HOST + "/app/public/mobile/user/get-image?username=";
	public int defaultOrientation;
	public int [] orientationGridConversionMatrix;
	public int maxFrames;
	public Date nextFrameDate;
	public String channel;
	public String nextFrameStringDate;
	public int nextFrameTime;
	public Date date;
	public boolean isAdvFrame;
	/**
	 * Stays zero until a caller sets it.
	 */
	public long pushTimestamp = 0;
	public boolean noFrame;

	public String htmlLayer;
	public String htmlContent;
	public String sourceUrl;

	private Bitmap imageBackground; //cached background!

	public void destroy()
	{
		ImageCache.getInstance(0).release(this.id, this.backgroundCacheKey, "FRAMEBG");

		// The user image release is skipped when userImageUrl is null, while the background
		// release runs even when backgroundCacheKey is null.
		if (this.userImageUrl != null)
			ImageCache.getInstance(1).release(this.id, this.userImageUrl, "");
	}

	public void setImageBackground(Bitmap imageBackground) {
		if (this.imageBackground != null) {
			this.imageBackground.recycle();
		}

		this.imageBackground = imageBackground;
	}

	public Bitmap getImageBackground() {
		return imageBackground;
	}
}
