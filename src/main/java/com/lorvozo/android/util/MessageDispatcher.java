package com.lorvozo.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends the android Handler (see android documentation) in order to add
 * persistent objects for listening multiple messages and to differentiate the
 * messages that handleMessage() logic should handle from those that must be
 * send directly via base sendMessage().
 * <p />
 * 
 * In a certain way it is an extension of the Observer pattern in order to
 * handle the android-bound Handler capability to run messages on the UI Thread.
 * For Example: add a listeners's set, and when the Handler's message handling
 * logic receives a message it should be dispatched to all the elements of the
 * set.
 */
public class MessageDispatcher extends Handler {
	/**
	 * Guards the listener list together with the instance lock held by the synchronized methods.
	 */
	private Object monitor=new Object();
	
	private ArrayList<Handler> baseMessageListeners = new ArrayList<Handler>();
	
	public MessageDispatcher() {
		
	}
	
	/**
	 * Cleanup method: clears and releases the listener list.
	 */
	public void destroy() {
		baseMessageListeners.clear();
		// After destroy the list is null. routeMessage then drops messages, while add and remove
		// must not be called, since they dereference the list.
		baseMessageListeners=null;
	}
	
	/**
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 * Calls the routeMessage method in order to re-dispatch the handled message to the various known listeners.
	 */
	@Override
	public void handleMessage(Message msg) {
		routeMessage(msg);
	}
	
	/**
	 * routes message asynchronously by sending it through this handler
	 * 
	 * @param msg
	 */
	public void dispatchRouteMessage(Message msg) {
		// Queued on this Handler's Looper; routeMessage runs later on that Looper's thread.
		this.sendMessage(msg);
	}
	
	/**
	 * routes message in current running Thread synchronously
	 * 
	 * @param msg
	 */
	public void dispatchRouteMessageNow(Message msg) {
		// Listeners run on the caller's thread before this method returns.
		routeMessage(msg);
	}
	
	/**
	 * dispatches the message to every registered listener
	 * 
	 * @param msg
	 */
	protected synchronized void routeMessage(Message msg) {
		if(baseMessageListeners!=null) {
			synchronized (monitor) {
				Iterator<Handler> it=baseMessageListeners.iterator();
				try {
					while(it.hasNext()){
						try {
							// Each listener's handleMessage is called directly, not posted to its
							// own queue, so it runs on the dispatching thread. A failing listener
							// is caught so the rest still receive the message, in registration
							// order.
							it.next().handleMessage(msg);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds a {@link Handler} in order to let it be notified of new messages
	 * received by this Handler. As soon as handleMessage is run in the Handler
	 * the inputMessage that handleMessage gets is re-dispatched on the
	 * listener's list.
	 * 
	 * @param listener
	 *            the handler who will be listen to this handler's messages.
	 */
	public synchronized void addBaseMessageListener(Handler listener) {
		if(listener!=null) {
			synchronized (monitor) {
				// Duplicates are skipped; contains compares with equals.
				if(!baseMessageListeners.contains(listener)) {
					baseMessageListeners.add(listener);
				}
			}
		}
	}
	
	/**
	 * Removes a handler from the listener's list.
	 * @param listener
	 * 			the handler that has to be removed from the list of listeners.
	 * @see MessageDispatcher#addBaseMessageListener(Handler)
	 */
	public synchronized void removeBaseMessageListener(Handler listener) {
		if(listener!=null) {
			synchronized (monitor) {
				baseMessageListeners.remove(listener);
			}
		}
	}
}
