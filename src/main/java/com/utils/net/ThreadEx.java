/*
 * A Thread that runs the given Runnable and carries a public stopped flag, which starts false and
 * is never read or set by this class itself.
 */
package com.utils.net;

/**
 * A worker Thread with a flag that its owner sets when it stops the worker.
 */
public class ThreadEx extends Thread {
	public boolean stopped;

	public ThreadEx(Runnable runnable) {
		super(runnable);
	}
}
