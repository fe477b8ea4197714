package com.lorvozo.android.net.engine;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An abstract delegate for services that are connecting to the
 * network for any kind of purpose.
 * 
 * These can be downloading data, uploading forms, downloading
 * files, and so on.
 *
 *  -> The returned raw content (byte[]), must be further processed
 *  so to return appropriate content data back to the application.
 */
public abstract class AbstractNetworkService {

	/**
	 * A single thread, so tasks run one at a time in the order they were enqueued.
	 */
	protected ExecutorService executor;
	protected AbstractServiceNotificationsHandler notificationHandler;

	/**
	 * Simply construct using default values for the execution pool.
	 */
	public AbstractNetworkService() {
		createExecutor();
	}

	protected void createExecutor() {
		this.executor = Executors.newSingleThreadExecutor();
	}

	protected void setNotificationHandler(AbstractServiceNotificationsHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

	/**
	 * After this the executor is null, so enqueueTask() and reset() must not be called again.
	 */
	public void destroy() {
		if (executor!=null) {
			executor.shutdownNow();
			executor = null;
		}
		if (notificationHandler!=null) {
			notificationHandler.destroy();
			notificationHandler = null;
		}
	}

	/**
	 * Interrupt the currently running process, discard
	 * the queued tasks and create a new executor.
	 */
	public void reset() {
		// shutdownNow interrupts the running task and drops queued ones; the new executor starts
		// empty.
		executor.shutdownNow();
		createExecutor();
	}

	/**
	 * Interrupt the currently running process and discard
	 * the queued tasks, waiting up to the given timeout
	 * for the ongoing process to be finished before
	 * creating a new executor.
	 */
	public void resetAndWaitTermination(long timeoutInSeconds) {
		executor.shutdownNow();
		try {
			// Waits at most timeoutInSeconds. A task that ignores the interrupt may still be
			// running when the new executor starts.
			executor.awaitTermination(timeoutInSeconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		createExecutor();
	}

	protected void enqueueTask(AbstractHttpTask task) {
		executor.execute(task);
	}

	public void taskExecuted(Response r) {
		if (notificationHandler!=null) {
			notificationHandler.notifyTaskExecuted(r);
		}
	}

	public void taskFailed(Response r) {
		if (notificationHandler!=null) {
			notificationHandler.notifyTaskFailed(r);
		}
	}

	/**
	 * An implementation of a notification Handler that will handle notifications
	 * correctly on the application thread.
	 */
	public abstract class AbstractServiceNotificationsHandler {

		protected final int MESSAGE_TASK_EXECUTED = 0;
		protected final int MESSAGE_TASK_FAILED = 1;

		/**
		 * Created without a Looper, so it binds to the thread that builds this object; callbacks
		 * run on that thread.
		 */
		protected Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MESSAGE_TASK_EXECUTED:
					taskExecuted((Response)msg.obj);
					break;
				case MESSAGE_TASK_FAILED:
					Response r = (Response)msg.obj;
					taskFailed(r, r.getError());
					break;
				default:
					handleCustomMessage(msg);
					break;
				}
			}
		};

		public void destroy() {
			// Only executed and failed messages are removed; custom messages stay queued.
			handler.removeMessages(MESSAGE_TASK_EXECUTED);
			handler.removeMessages(MESSAGE_TASK_FAILED);
		}
		
		protected void notifyTaskExecuted(Response r) {
			Message msg = new Message();
			msg.what = MESSAGE_TASK_EXECUTED;
			msg.obj = r;
			handler.sendMessage(msg);
		}

		protected void notifyTaskFailed(Response r) {
			Message msg = new Message();
			msg.what = MESSAGE_TASK_FAILED;
			msg.obj = r;
			handler.sendMessage(msg);
		}

		protected void handleCustomMessage(Message message) {}
		protected abstract void taskExecuted (Response r);
		protected abstract void taskFailed(Response r, Throwable t);
	}
}
