/*
 * Downloads an image without caching it. On success it sends the handler the decoded Bitmap in obj
 * and two strings under ARG1 and ARG2. On failure it sends IMAGE_NOT_RETRIVED with the same two
 * strings. The handler is used without a null check, so it must be non-null.
 */
package com.lorvozo.android.net.engine;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ItemImageDownloadTask extends AbstractHttpTask {
	private String arg1;
	private String arg2;
	private Handler handler;
	public static final int IMAGE_RETRIVED=0x00000000;
	public static final int IMAGE_NOT_RETRIVED=0x00000001;
	public static final String ARG1="arg1";
	public static final String ARG2="arg2";
	public ItemImageDownloadTask(final Request request,final String imageId, final Handler handler) {
		super(request);
		this.arg1=imageId;
		// The single-id form fixes the second value to "0".
		this.arg2="0";
		this.handler=handler;
	}
	public ItemImageDownloadTask(final Request request,final String arg1,final String arg2, final Handler handler) {
		super(request);
		this.arg1=arg1;
		this.arg2=arg2;
		this.handler=handler;
	}
	@Override
	protected void handleResponse(byte[] data,String contentType) throws Exception {
		Message msg = Message.obtain();
		msg.what=IMAGE_RETRIVED;
		Bundle args = new Bundle();
		args.putString(ARG1,arg1);
		args.putString(ARG2,arg2);
		msg.setData(args);
		// decodeByteArray returns null for bytes it cannot decode, so a success message may carry
		// a null obj.
		msg.obj=BitmapFactory.decodeByteArray(data, 0, data.length);
		handler.sendMessage(msg);

	}
	@Override
	protected void handleError(Throwable t) {
		Message msg = Message.obtain();
		msg.what=IMAGE_NOT_RETRIVED;
		Bundle args = new Bundle();
		args.putString(ARG1,arg1);
		args.putString(ARG2,arg2);
		msg.setData(args);
		handler.sendMessage(msg);
	}
	@Override
	protected AbstractHttpTask clone() {
		return new ItemImageDownloadTask(getRequest(), arg1, arg2, handler);
	}
}
