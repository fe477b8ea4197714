/*
 * Adapter base that forwards image requests for its items to an ImageDownloadService, together
 * with the Handler given at construction, so the service can report back through it. The shorter
 * getImage overloads fill in cache false and an empty prefix, and each ends in one of two methods
 * that log the request and call the service.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.os.Handler;

import com.lorvozo.android.net.engine.ImageDownloadService;
import com.lorvozo.android.util.Logger;

public abstract class ImageDownloadCommonBaseAdapter extends CommonBaseAdapter {

	private ImageDownloadService service;
	private Handler refreshImageHanlder;
	private Logger logger;

	public ImageDownloadCommonBaseAdapter(Context context, Handler refreshImageHanlder, ImageDownloadService service) {
		super(context);
		this.service = service;
		this.refreshImageHanlder = refreshImageHanlder;
		// Log entries go under one fixed tag.
		this.logger = Logger.getLogger("IMAGE_DWNLOAD");
	}

	protected void getImage(String url, String detailUrl) {
		getImage(url, detailUrl, false);
	}

	protected void getImage(String url, String detailUrl, String message) {
		getImage(url, detailUrl, message, false);
	}

	protected void getImage(String url, String detailUrl, boolean cache) {
		getImage(url, detailUrl, cache, "");
	}

	protected void getImage(String url, String detailUrl, String message, boolean cache) {
		getImage(url, detailUrl, message, cache, "");
	}

	protected void getImage(String url, String detailUrl, boolean cache, String imagePrefix) {
		// With a null service the call does nothing, so the request is dropped.
		if (service != null) {
			logger.d(this, "getImage url: " + url + " arg1: " + detailUrl + " cache: " + cache + " imagePrefix: "
					+ imagePrefix);

			service.getImage(url, detailUrl, refreshImageHanlder, cache, imagePrefix);
		}
	}

	protected void getImage(String url, String detailUrl, String message, boolean cache, String imagePrefix) {
		if (service != null) {
			logger.d(this, "getImage url: " + url + " arg1: " + detailUrl + " arg2: " + message + " cache: "
					+ cache + " imagePrefix: " + imagePrefix);

			// This variant passes the extra message argument to the service ahead of the handler.
			service.getImage(url, detailUrl, message, refreshImageHanlder, cache, imagePrefix);
		}
	}

}
