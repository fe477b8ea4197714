/*
 * Delivers image bytes to a Handler from one of three sources. If the static context and
 * assetsPath are both set, it reads the asset assetsPath/imageId. Otherwise an existing
 * cacheDir/imageId file is read. Failing both, the inherited network run fetches the image, and
 * handleResponse saves it to the cache before replying. Replies carry dataItem in obj and the id,
 * cache path and bytes in the data bundle.
 */
package com.lorvozo.android.net.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.util.FileUtils;

import java.io.File;
import java.io.InputStream;

public class ImageDownloadTask extends AbstractHttpTask {
	private Handler handler;
	private String cacheDir;
	private String imageId;
	private Object dataItem;

	public static final int SERVER_IMAGE_RETRIEVED = 45671;
	public static final int SERVER_IMAGE_RETRIEVAL_FAILED = 45672;
	/**
	 * Static, so setting this and assetsPath switches every instance to reading assets, with no
	 * cache or network access in run.
	 */
	public static Context context;
	public static String assetsPath;
	public ImageDownloadTask(final Request request,final String destinationDir,final String imageId,final Object dataItem, final Handler handler) {
		super(request);
		this.imageId=imageId;
		this.dataItem=dataItem;
		this.handler=handler;
		this.cacheDir=destinationDir;
	}

	public void run() {
		if(context != null && assetsPath !=null){
			byte[] buffer = null;
			try {
				InputStream is = context.getAssets().open(assetsPath + "/" + imageId);
				if (is != null) {
					buffer = new byte[is.available()];
					is.read(buffer);
				}
				if (buffer != null) {
					sendResponseMessage(buffer);
				}

			} catch (Exception e) {
				// A missing asset ends as a failure message to the handler.
				handleError(e);
				e.printStackTrace();
			}
		}else{
			File f = new File(cacheDir, imageId);
			if (f.exists()) {
				// update last modified
				f.setLastModified(System.currentTimeMillis());
				byte[] data = FileUtils.readFile(f.getAbsolutePath());
				sendResponseMessage(data);
			} else {
				super.run();
			}
		}
	}

	@Override
	protected AbstractHttpTask clone() {
		return new ImageDownloadTask(request, cacheDir, imageId, dataItem, handler);
	}

	@Override
	protected void handleError(Throwable t) {
		if(handler != null){
			Message msg = new Message();
			msg.what = SERVER_IMAGE_RETRIEVAL_FAILED;
			msg.obj=dataItem;
			handler.sendMessage(msg);
		}
	}
	private void sendResponseMessage(byte[] data) {
		if(handler != null){
			Message msg = new Message();
			msg.what = SERVER_IMAGE_RETRIEVED;
			msg.obj = dataItem;
			msg.getData().putString("imageId",imageId);
			// The cache path is included even when the bytes came from assets.
			msg.getData().putString("imageCachePath", new File(cacheDir, imageId).getAbsolutePath());
			msg.getData().putByteArray("data",data);
			handler.sendMessage(msg);
		}
	}
	@Override
	protected void handleResponse(byte[] data, String contentType) throws Exception {
		// write to file
		FileUtils.saveBinaryDataToFile(this.cacheDir, imageId, data);
		sendResponseMessage(data);
	}
}
