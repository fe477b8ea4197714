/*
 * Callbacks an engine makes on its worker thread, reporting a request's received chunks and
 * outcome.
 */
package com.utils.net;

public interface HttpEngineListener {
	public boolean onHttpDataReady(HttpRequest request);
	public boolean onHttpDataFailure(HttpRequest request);	
	public boolean onHttpDataReceived(int pos, byte[] data);
}
