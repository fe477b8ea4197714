/*
 * Callback contract for checkUpdates, whose raw response body reaches decodeUpdateInfo on the
 * executor thread.
 */
package com.lorvozo.android.autoupdate;

public interface UpdateManagerListener {
	
	static byte MANDATORY = 1;
	static byte OPTIONAL = 2;

	/**
	 * Called with the downloaded update info, to be decoded.
	 * @param updateData the raw downloaded data
	 */
	public void decodeUpdateInfo(byte[] updateData);
	
	public void updateAvailable(byte updateType);
	
}
