/*
 * Image download task with a file cache. When both cacheDir and imageId are set, run looks for a
 * file named imageId in cacheDir. If it exists, run updates the file's modified time and parses
 * its bytes with no network call. Otherwise run downloads as MMCHttpTask does, with the PNG check
 * on, and handleResponse writes the bytes to that file before parsing. If either value is null,
 * the task never caches.
 */
package com.lorvozo.mmc.net.engine;

import com.lorvozo.android.util.FileUtils;
import com.lorvozo.mmc.net.MMCService;

import java.io.File;

public class MMCImageDownloadTask extends MMCHttpTask {
	
	private String cacheDir;
	private String imageId;
	
	public MMCImageDownloadTask(Request request, MMCService service, String cacheDir, String imageId) {
		super(request, service);
		this.cacheDir = cacheDir;
		this.imageId = imageId;
		setIsImage();
	}




	@Override
	public void run() {
		if(cacheDir!=null&&imageId!=null) {
			File f = new File(cacheDir, imageId);
			MMCService.log.i("FILE "+cacheDir+" "+imageId+" EXISTS? "+f.exists());
			if(f.exists()) {
				// The file's modified time now records its latest read, not when it was written.
				f.setLastModified(System.currentTimeMillis());
				byte[] data = FileUtils.readFile(f.getAbsolutePath());
				MMCService.log.i("IMAGE DOWNLOAD FROM FILE "+f.getAbsolutePath()+" byte l:"+data.length);
				try {
					request.expectedResponse.parse(data);
					request.expectedResponse.notifyCompleted(service);
				} catch (Throwable e) {
					// Errors while reading or parsing from the cache go through the same failure
					// path as network errors. The cached file stays in place.
					handleError(e);
					e.printStackTrace();
				}
			} else {
				super.run();
			}
		} else {
			super.run();
		}
		
		
	}
	
	@Override
	protected void handleResponse(byte[] data) throws Exception {
		if(cacheDir!=null&&imageId!=null) {
			// The bytes are saved before super.handleResponse parses them, so a body that then
			// fails to parse is still written to the cache.
			FileUtils.saveBinaryDataToFile(cacheDir, imageId, data);
		}
		super.handleResponse(data);
	}
	
	
	@Override
	protected MMCHttpTask clone() {
		// Keeps cacheDir and imageId, and the constructor calls setIsImage again, so the copy also
		// checks the content type and uses the cache.
		return new MMCImageDownloadTask(request, service, cacheDir, imageId);
	}
	

}
