/*
 * Idles the main looper, checks the condition, and sleeps 10 ms between tries, failing with an
 * AssertionError after 20 seconds.
 */
package com.lorvozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, for work that other threads post to it. */
public final class Idle {

	public static void until(Callable<Boolean> done) throws Exception {
		// 20000000000 ns is the 20-second limit.
		long end = System.nanoTime() + 20000000000L;
		while (true) {
			// The looper runs before each check, so work other threads posted is done before the
			// condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
