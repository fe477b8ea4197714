/*
 * Serves as the InvocationHandler behind a Window.Callback proxy, holding the real callback, the
 * activity to notify and the pending timeout task. schedule and cancel replace or drop that task
 * under this object's lock. When a task fires on the shared Timer thread, it posts to the
 * activity's mHandler.
 */
package com.lorvozo.android;

import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Forwards window callbacks to the real delegate and restarts the
// inactivity timer whenever user interaction is detected
class InactivityInterceptor implements InvocationHandler {

	private class CloseAll extends TimerTask {
		@Override
		public void run() {
			if (inactivityEnabled) {
				act.mHandler.sendEmptyMessage(0);
			}
			// Reschedules while still the current task, so while resumed the timeout repeats without
			// input, at 7 s, 14 s, 21 s.
			synchronized (InactivityInterceptor.this) {
				if (closeAll == this)
					schedule();
			}
		}
	}

	/**
	 * In milliseconds, so the timeout is 7 seconds without input.
	 */
	private static final int INACTIVITY_INTERVAL = 7000;
	
	/**
	 * One static Timer thread runs the tasks of all instances.
	 */
	private static Timer timer = new Timer();

	private Window.Callback delegate;

	/**
	 * The Window.Callback methods that count as user input.
	 */
	private List<String> interceptedMethodNames = Arrays.asList(new String[] {
		"dispatchKeyEvent",
		"dispatchTouchEvent",
		"dispatchTrackballEvent",
		"onMenuItemSelected",
		"onMenuOpened"
	});
	private CloseAll closeAll = null;
	private boolean inactivityEnabled = true;
	private InactivityAwareActivity act;
	

	public void setDelegate(Window.Callback delegate, InactivityAwareActivity act) {
		this.delegate = delegate;
		this.act = act;
		this.closeAll = new CloseAll();
	}

	public void setInactivityEnabled(boolean enabled) {
		cancel();
		inactivityEnabled = enabled;
		if (inactivityEnabled)
			schedule();
	}

	public synchronized void cancel() {
		if (closeAll!=null)
			closeAll.cancel();
		// Clearing the field also stops a task that is already running from rescheduling itself,
		// because its closeAll == this check then fails.
		closeAll = null;
	}

	public synchronized void schedule() {
		closeAll = new CloseAll();
		timer.schedule(closeAll, INACTIVITY_INTERVAL);
	}

	public Window.Callback getDelegate() {
		return delegate;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result = null;

		try {
			// With no delegate the call is dropped and null is returned.
			if (delegate != null) {
				String methodName = method.getName();

				// user interaction: restart the inactivity timer
				if (interceptedMethodNames.contains(methodName)) {
					cancel();
					schedule();
				}

				result = method.invoke(delegate, args);
			}
		} catch (InvocationTargetException e) {
			// Rethrows the delegate's own exception rather than the reflection wrapper, so callers
			// see the original error.
			throw e.getTargetException();
		} catch (Throwable e) {
			throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
		}

		return result;
	}
}
