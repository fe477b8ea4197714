/*
 * Checked exception carrying an HTTP status code. The constructors that take no message build one
 * from the code, so 418 gives "Response status code (418) not supported".
 */
package com.lorvozo.android.net.engine;

public class UnsupportedResponseCodeException extends Exception {
	
	private static final long serialVersionUID = -85146648086579068L;

	private int statusCode;

	public int getStatusCode() {
		return this.statusCode;
	}

	public UnsupportedResponseCodeException(final int statusCode) {
		super("Response status code (" + statusCode + ") not supported");
		this.statusCode=statusCode;
	}

	public UnsupportedResponseCodeException(final int statusCode, final String s,final Throwable throwable) {
		super(s, throwable);
		this.statusCode=statusCode;
	}

	public UnsupportedResponseCodeException(final int statusCode, final String s) {
		super(s);
		this.statusCode=statusCode;
	}

	public UnsupportedResponseCodeException(final int statusCode, final Throwable throwable) {
		super("Response status code (" + statusCode + ") not supported", throwable);
		this.statusCode=statusCode;
	}
}
