package com.lorvozo.mmc.net.engine;

import com.lorvozo.mmc.net.MMCService;

/**
 * The body is saved to a file, and completion is signalled only once the save has finished.
 */
public class FileDownloadTask extends MMCHttpTask {

	public FileDownloadTask(Request request, MMCService service) {
		super(request, service);
	}
	
	@Override
	protected void setupConnection() {

	}

	@Override
	protected void handleResponse(byte[] result) throws Exception {
		/*
		 * The downloaded data is saved to file, so it is never handled here.
		 */
		throw new RuntimeException("FileDownloadTask does not handle data. It has been saved.");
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
