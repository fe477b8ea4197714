/*
 * Turns raw touch events into taps, double taps and drags for one listener. A second down within
 * the timeout is a double tap, a lone tap waits in a delayed Handler message until the timeout
 * passes, and a large enough move marks a drag that stops tap detection. The tap and doubleTap
 * flags are reset on each event, so they only hold meaning inside the listener callback.
 */
package com.utils;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.evdario.Logger;

public class GestureHandler {
	public static final int DEFAULT_DOUBLE_TAP_TIMEOUT = 300;
	public static final int DEFAULT_TAP_TIMEOUT = 150;
	private static final int EVENT_DOUBLE_TAP_TIMEOUT = 10001; 
	
	private int doubleTapTimeout = DEFAULT_DOUBLE_TAP_TIMEOUT;
	private boolean doubleTap;
	private boolean tap;
	private boolean dragged;
	private long dragTotalPixels;
	private float lastX;
	private float lastY;
	private long lastTouchTimeDown; 
	private long lastTouchTimeUp; 
	private long lastTouchTimeMove; 
	private int minMovemetToDisableTap = 26;
	/**
	 * Set on a double-tap down, so the single-tap message still pending from the first tap is
	 * ignored when it arrives.
	 */
	private boolean discardLastMessage;
	private Listener listener;
	private boolean handleDoubleTap = false;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.debug("GestureHandler","singleTap event try... discardLastMessage="+discardLastMessage);
			if (msg.what==EVENT_DOUBLE_TAP_TIMEOUT && !discardLastMessage){
				fireSingleTapEvent((MotionEvent)msg.obj);
			}			
		}		
	};

	public interface Listener {
		void onGesture(MotionEvent event);
	}
	
	public GestureHandler(Listener l){
		listener = l;
		handleDoubleTap = true;
	}
	
	public void removeListener(){
		listener = null;
	}
	
	public void setDoubleTapTimeout(int timeout){
		doubleTapTimeout = timeout;
	}
	
	public void onTouchEvent(MotionEvent event){
		doubleTap = false;
		tap = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Logger.debug(getClass().getSimpleName(), "onTouchEvent() actionDown EVENT");
			// Example: with the 300 ms default, a down 200 ms after the previous down, with no
			// drag in between, counts as a double tap.
			long delta = event.getEventTime() - lastTouchTimeDown;
			doubleTap = !dragged && (delta < doubleTapTimeout);
			dragged = false;
			lastTouchTimeDown = event.getEventTime();
			if (handleDoubleTap && doubleTap){
				discardLastMessage = true;
				Logger.debug(getClass().getSimpleName(), "onTouchEvent() doubleTap EVENT (delta="+delta+"ms)");
			}else{
				discardLastMessage = false;
				doubleTap = false;
			}
			dragTotalPixels = 0;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			Logger.debug(getClass().getSimpleName(), "onTouchEvent() actionUp EVENT");
			if (!dragged){
				delta = event.getEventTime()-lastTouchTimeDown;
  				// A release within the timeout defers the single tap by the time left, e.g. 300 -
  				// 120 = 180 ms after a 120 ms press, so a second down can cancel it; a longer
  				// press fires at once.
  				if (handleDoubleTap && delta < doubleTapTimeout){
  					if (!discardLastMessage){
  						Message m = new Message();
  						m.what = EVENT_DOUBLE_TAP_TIMEOUT;
  						m.obj  = event;
  						discardLastMessage = false;
  						handler.sendMessageDelayed(m, doubleTapTimeout-delta);
  					}
				}else{
					fireSingleTapEvent(event);
				}
  				tap = false;
				doubleTap = false;
				break;
			}
			lastTouchTimeUp = event.getEventTime();
			break;
		case MotionEvent.ACTION_MOVE:
            float deltaX = event.getX() - lastX;
            float deltaY = event.getY() - lastY;
            // Moves in the first 100 ms after the down, or under 7 pixels on both axes from the
            // down point, return early and never reach the listener.
            if ((event.getEventTime()<lastTouchTimeDown+100)||(Math.abs(deltaX)<7.0f) && (Math.abs(deltaY)<7.0f)){
            	return;
            }
			dragged = true;
			break;
		default:
			break;
		}
		// After an up with no drag, the listener is called again here, following any immediate
		// single-tap call, with tap already reset to false.
		listener.onGesture(event);
	}
	
	public void setHandleDoubleTap(boolean handleDoubleTap){
		Logger.debug(getClass().getSimpleName(), "setHandleDoubleTap("+handleDoubleTap+")");
		this.handleDoubleTap = handleDoubleTap;
	}
	
	public boolean isDoubleTap(){
		return doubleTap;
	}
	
	public boolean isTap(){
		return tap;
	}

	public long getLastTouchTimeDown(){
		return lastTouchTimeDown;	
	}
	
	private void fireSingleTapEvent(MotionEvent event){
		tap = true;
		Logger.debug(getClass().getSimpleName(), "singleTap EVENT");
		listener.onGesture(event);
	}
	
}
