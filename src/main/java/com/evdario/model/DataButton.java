/*
 * Public-field record for a button placed in a frame, holding its link, icon and grid position
 * plus a private icon Bitmap. setIconBitmap recycles the icon it replaces. destroy releases the
 * icon's cache entry under a frame id supplied by the caller.
 */
package com.evdario.model;

import android.graphics.Bitmap;

import com.utils.ImageCache;

public class DataButton {
	public String id;
	public float x;
	public float y;
	public String link;
	public String target;
	public String tags;
	public String icon;
	public String iconLink;
	public String iconLabel;
	public String actionLabel;
	public boolean actionComment;
	public int gridIndex;
	public float top;
	public float left;

	private Bitmap iconBitmap; //cached icon!

	/**
	 * The cache key pairs the owning frame's id, passed in by the caller, with iconLink; this
	 * button's own id is not used.
	 */
	public void destroy(String frameId)
	{
		ImageCache.getInstance(1).release(frameId, this.iconLink, "");
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		// The old icon is recycled first, so callers must not keep using a Bitmap after replacing
		// it; passing null just recycles and clears.
		if (this.iconBitmap != null) {
			this.iconBitmap.recycle();
		}

		this.iconBitmap = iconBitmap;
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	
	@Override
	public String toString() {
		return "DataButton [id=" + id + ", x=" + x + ", y=" + y + ", link="
				+ link + ", target=" + target + ", tags=" + tags + ", icon="
				+ icon + ", iconLink=" + iconLink + ", iconBitmap="
				+ iconBitmap + ", iconLabel=" + iconLabel + ", actionLabel="
				+ actionLabel + ", actionComment=" + actionComment
				+ ", gridIndex=" + gridIndex + ", top=" + top + ", left="
				+ left + "]";
	}
}
