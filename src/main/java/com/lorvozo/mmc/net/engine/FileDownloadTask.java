package com.lorvozo.mmc.net.engine;

import com.lorvozo.android.util.FileUtils;
import com.lorvozo.mmc.net.MMCService;

import java.io.File;
import java.net.URI;

/**
 * The body is saved to a file, and completion is signalled only once the save has finished.
 */
public class FileDownloadTask extends MMCHttpTask {

	public FileDownloadTask(Request request, MMCService service) {
		super(request, service);
	}
	
	/**
	 * The request's endpoint is the whole URL of the file.
	 */
	@Override
	protected void setupConnection() throws Exception {
		initHttpClient();
		uri = new URI(request.endpoint);
	}

	@Override
	protected void handleResponse(byte[] result) throws Exception {
		/*
		 * The downloaded data is saved to the file named in the request bag.
		 */
		File file = new File((String) request.bag.get("fileName"));
		FileUtils.saveBinaryDataToFile(file.getParent(), file.getName(), result, false);
		handleFileSaved(file.getPath());
	}

	@Override
	protected void handleFileSaved(String name) throws Exception {
		request.expectedResponse.notifyCompleted(service);
	}

	@Override
	protected void handleError(Throwable t) {
		// Any exception from the failure callback is dropped, so error handling never throws out
		// of the task.
		try {
			request.expectedResponse.notifyFailed(service, t);
		}
		catch (Throwable t1) {

		}
	}

}
