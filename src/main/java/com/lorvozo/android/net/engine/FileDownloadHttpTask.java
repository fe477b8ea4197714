/*
 * Streams an HTTP response body into the file at filePath and posts progress to an optional
 * Handler. readData creates the file, copies the input in 8 KB chunks and checks the cancel flag
 * before each read. On cancel it deletes the partial file and marks the Response canceled. In
 * every case it reports completion to the Response with null data, because the content is in the
 * file.
 */
package com.lorvozo.android.net.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;

public class FileDownloadHttpTask extends AbstractHttpTask {

	private final String filePath;
	private OutputStream os;
	private final Response response;
	private boolean abortDownload;
	private static final int BUFFER_SIZE = 8192;
	private final Handler progressListener;
	/**
	 * Message code for progress updates: arg1 holds bytes copied so far and arg2 the content
	 * length cast to int.
	 */
	public static final int FILE_DOWNLOAD_PROGRESS_UPDATE = 99382;
	
	public FileDownloadHttpTask(final Request request, final String filePath, final Response response, final Handler progressNotificationHandler) {
		super(request);
		this.filePath = filePath;
		this.response = response;
		this.progressListener=progressNotificationHandler;
	}

	/**
	 * filePath needs a parent directory, because a null getParent makes the File constructor
	 * throw.
	 */
	private void openFileOS() throws Exception {
		File f = new File(filePath);
		File parentDir = new File(f.getParent());

		if (!parentDir.exists())
			parentDir.mkdirs();

		// createNewFile returns false when the file already exists; deleting and recreating it
		// makes the download start from an empty file.
		if (!f.createNewFile()) {
			f.delete();
			f.createNewFile();
		}

		os = new FileOutputStream(f);
	}


	@Override
	protected void readData(InputStream input,long contentLength, String contentType, Header[] headers) throws Exception {
		openFileOS();
		try{
			// An int counter, so totals beyond Integer.MAX_VALUE wrap to negative values.
			int cumulative=0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int errorCount=0;
			int read;
			while (!abortDownload && (read = input.read(buffer)) != -1){
				os.write(buffer, 0, read);
				cumulative+=read;
				if(progressListener!=null){
					Looper looper = progressListener.getLooper();
					// A progress update is posted only while the handler's looper thread is alive.
					if(looper!=null && looper.getThread().isAlive()){
						Message bytes = progressListener.obtainMessage(FILE_DOWNLOAD_PROGRESS_UPDATE, cumulative, (int) contentLength);
						progressListener.sendMessage(bytes);
					}else{
						errorCount++;
					}
				}
			}
			os.flush();
		}finally{
			// Closed even when a read or write throws.
			os.close();
		}

		if (abortDownload){
			File f = new File(filePath);
			if(f.exists())
				f.delete();
			
			if (response != null)
				response.setCanceled(true);
		}

		// Reached for canceled downloads too, so the Response sees both its canceled flag and this
		// completion call.
		handleResponse(null, contentType);
	}

	public void cancelDownload() {
		abortDownload=true;
	}
	public boolean isCanceled(){
		return abortDownload;
	}

	@Override
	protected AbstractHttpTask clone() {
		// The copy starts with the cancel flag cleared.
		return new FileDownloadHttpTask(request, filePath, response, progressListener);
	}

	@Override
	protected void handleError(Throwable t) {
		response.handleError(t);
	}

	@Override
	protected void handleResponse(byte[] data, String contentType) throws Exception {
		response.handleResponse(null, contentType);
	}

	@Override
	public boolean equals(Object o) {
		boolean equal=false;
		if(o!=null && o instanceof FileDownloadHttpTask){
			FileDownloadHttpTask cast = (FileDownloadHttpTask) o;
			if(request!=null && cast.request!=null){
				String thisuri=request.getUri();
				String thaturi=cast.request.getUri();
				if(thisuri!=null && thaturi!=null){
					equal=thisuri.equals(thaturi);
				}
			}
		}
		return equal;
	}
}
