/*
 * Fades a target view in and out with a pair of AlphaAnimations, optionally fading it out again
 * after a period without onTouchEvent calls. fadeIn makes the view visible and plays the fade-in.
 * When that ends, a Timer task checks once per second and calls fadeOut on the handler's thread
 * once the idle time exceeds the auto fade-out timeout. Both animations' listeners share the
 * running flag, which blocks overlapping runs, and the fade-out end leaves the view INVISIBLE or
 * GONE. The handler binds to the constructing thread, so the object must be built on the UI
 * thread; after destroy, no method may be called.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class allows to make a view fading in and out, also in autodismissing
 * way.
 * 
 * 
 */
public class FadingView<T extends View> {

	/**
	 * A listener interface to verify specific circumstance of work for this
	 * class.
	 */
	public interface FadingViewListener {
		/**
		 * Called when the fading view is gone.
		 * 
		 * @param view
		 *            the target
		 */
		public void gone(View view);

		/**
		 * Called when the fading view started fading in.
		 * 
		 * @param view
		 *            the target
		 */
		public void fadeInStarted(View view);

		/**
		 * Called when the fading view started to fade out.
		 * 
		 * @param view
		 *            the target
		 */
		public void fadeOutStarted(View view);

		/**
		 * Called when the fading view is finally shown.
		 * 
		 * @param view
		 *            the target
		 */
		public void shown(View view);
	}

	/**
	 * Bound to the constructing thread's Looper; the timer thread and the fade-out end go through
	 * it to touch the view.
	 */
	protected Handler handler;
	private T target;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	private Context context;
	private TimerTask fadeOutTask;

	private FadingViewListener listener;
	private Timer timer = new Timer();
	/**
	 * True from either animation's start to its end; fadeIn ignores calls while it is set.
	 */
	private boolean running = false;
	private boolean goneAfterFadeOut = false;
	/**
	 * Idle-time origin for auto fade-out, reset at the end of each fade-in and by onTouchEvent.
	 */
	private long lastTouchEvent = 0;
	private int duration = 1000;// miliseconds
	/**
	 * Zero or less disables auto fade-out.
	 */
	private int autoFadeoutTimeout = 0; // miliseconds;
	private boolean automaticallyFadedOut = false;

	public FadingView(T target) {
		// Default alphas: fade in from 0 to 1, fade out from 1 to 0.
		this(target, 0, 1);
	}

	public FadingView(T target, float fadeInAlpha, float fadeOutAlpha) {
		handler = new Handler();
		this.target = target;
		if (target instanceof Fadable) {
			((Fadable) target).setFader(this);
		}
		this.context = target.getContext();

		initAnimations(context, fadeInAlpha, fadeOutAlpha);
	}

	/**
	 * Create the necessary animation instances for doing the fade in/out
	 * animations.
	 * 
	 * @param context
	 * @param startAlpha
	 * @param endAlpha
	 */
	protected final void initAnimations(Context context, float startAlpha, float endAlpha) {
		fadeInAnimation = new AlphaAnimation(startAlpha, endAlpha);
		// Fill-after keeps the final alpha once the fade-in ends; the fade-out has none, since its
		// end hides the view.
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Read at the end of the fade-in, so a timeout set while fading in still applies.
				if (autoFadeoutTimeout > 0) {
					scheduleFadeOutTask();
				}
				running = false;
				lastTouchEvent = System.currentTimeMillis();
				dispatchFadingViewListenerShown();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nop
			}

			@Override
			public void onAnimationStart(Animation animation) {
				running = true;
				dispatchFadingViewListenerFadeInStart();
			}
		});

		fadeOutAnimation = new AlphaAnimation(endAlpha, startAlpha);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				running = false;
				// Visibility is changed in a posted task rather than inside the animation
				// callback.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (goneAfterFadeOut) {
							target.setVisibility(View.GONE);
						} else {
							target.setVisibility(View.INVISIBLE);							
						}
						dispatchFadingViewListenerGone();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nop
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Stops a pending auto fade-out so it cannot start a second fade-out.
				cancelFadeOutTask();
				running = true;
				dispatchFadingViewListenerFadeOutStart();
			}
		});

		// Applies the current duration to the new animations, so rebuilding through setAlphaLevels
		// keeps it.
		setDuration(duration);
	}

	public boolean isFading() {
		return running;
	}

	/**
	 * Release all resources used.
	 */
	public void destroy() {
		// Cancelling the timer ends its background thread; any later call fails with
		// NullPointerException because the target, animations and timer are nulled.
		cancelFadeOutTask();
		fadeInAnimation = null;
		fadeOutAnimation = null;
		handler = null;
		listener = null;
		context = null;
		target = null;
		timer.cancel();
		timer = null;
	}

	/**
	 * If not already fading in, starts the fading in animation. After the
	 * animation is finished and auto-fade-out timeout is set to anything that
	 * is not less or equal to zero, starts a counter to automatically fade out.
	 */
	public void fadeIn() {
		// A call during a fade-out is ignored as well, since running is set then.
		if (running) {
			return;
		}
		automaticallyFadedOut = false;
		cancelFadeOutTask();
		target.setVisibility(View.VISIBLE);
		target.startAnimation(fadeInAnimation);
	}

	/**
	 * If not already fading out, starts the fading out animation.
	 */
	public void fadeOut() {
		// Starts even if the view is already hidden.
		if (!running) {
			target.startAnimation(fadeOutAnimation);
		} else {
			// handle the case where a fade out is requested while
			// the fade in is still running
			if (fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded()) {
				fadeInAnimation.reset();
				running = false;
				target.startAnimation(fadeOutAnimation);
			}
		}
	}

	/**
	 * Create a Timer for automatically start the fading out process of the
	 * view. The count is reset if there are any in/out user interactions.
	 * 
	 */
	private void scheduleFadeOutTask() {
		// With a 3000 ms timeout and no touch after the fade-in ends at t=0, the ticks at 1, 2 and
		// 3 s see at most 3000 ms elapsed, which is not greater, so fade-out starts at the 4 s
		// tick. Auto fade-out therefore lags the timeout by up to a second.
		fadeOutTask = new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread, so the check is posted to the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						long current_time = System.currentTimeMillis();
						if (current_time - lastTouchEvent > autoFadeoutTimeout) {
							automaticallyFadedOut = true;
							fadeOut();
							// Stops further ticks even if fadeOut did not start an animation.
							cancelFadeOutTask();
						}
					}
				});
			}
		};
		// First check after one second, then every second until cancelled.
		timer.scheduleAtFixedRate(fadeOutTask, 1000, 1000);
	}

	/**
	 * Stop the timer for auto-fadeout.
	 */
	private void cancelFadeOutTask() {
		if (fadeOutTask != null) {
			fadeOutTask.cancel();
			fadeOutTask = null;
		}
	}

	public boolean isAutoFadeOutEnabled() {
		return autoFadeoutTimeout > 0;
	}

	/**
	 * Takes effect at the end of the next fade-in.
	 */
	public void setAutoFadeOutTimeout(int autoFadeoutTimeout) {
		this.autoFadeoutTimeout = autoFadeoutTimeout;
	}

	/**
	 * Indicate if the view must be totally be removed of the GUI after
	 * fadeout is completed. (Default is false)
	 */
	public boolean isGoneAfterFadeOut() {
		return goneAfterFadeOut;
	}

	/**
	 * Set the flag for automatically removing the view from the GUI. If false
	 * the view will continue to occupy space as an invisible rectangle.
	 * 
	 * @param setGoneAfterFadeOut
	 */
	public void setGoneAfterFadeOut(boolean setGoneAfterFadeOut) {
		goneAfterFadeOut = setGoneAfterFadeOut;
	}

	/**
	 * Set listener for communicate with the caller about some specific point in
	 * the work done in this class.
	 * 
	 * @param l
	 */
	public void setFadingViewListener(FadingViewListener l) {
		listener = l;
	}

	private void dispatchFadingViewListenerFadeOutStart() {
		if (listener != null) {
			listener.fadeOutStarted(target);
		}
	}

	private void dispatchFadingViewListenerGone() {
		if (listener != null) {
			listener.gone(target);
		}
	}

	private void dispatchFadingViewListenerFadeInStart() {
		if (listener != null) {
			listener.fadeInStarted(target);
		}
	}

	private void dispatchFadingViewListenerShown() {
		if (listener != null) {
			listener.shown(target);
		}
	}

	public T getTarget() {
		return target;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * This method allows to modify the translucency level for the view without
	 * changing the duration time of fade in/out effects. These values must be
	 * in the range of APIs allowed values.
	 * 
	 * @param fadeInAlpha
	 * @param fadeOutAlpha
	 */
	public void setAlphaLevels(float fadeInAlpha, float fadeOutAlpha) {
		// Rebuilds both animations, keeping the duration but dropping start offsets set by
		// setFadingInDelay and setFadingOutDelay.
		initAnimations(context, fadeInAlpha, fadeOutAlpha);
	}

	/**
	 * This method allows to modify the time in which the view goes from alpha
	 * transparent to non-transparent, while fading-in and vice versa. Default
	 * value for this is 1000 miliseconds.
	 * 
	 * @param miliseconds
	 */
	public void setDuration(int miliseconds) {
		duration = miliseconds;
		fadeInAnimation.setDuration(duration);
		fadeOutAnimation.setDuration(duration);
	}

	public void setFadingInDelay(int miliseconds) {
		// The delay is the animation's start offset and applies to every later fade-in until the
		// animations are rebuilt.
		fadeInAnimation.setStartOffset(miliseconds);
	}

	public void setFadingOutDelay(int miliseconds) {
		fadeOutAnimation.setStartOffset(miliseconds);
	}

	/**
	 * Update the last event time for keeping visible the widget.
	 * 
	 * @see #setAutoFadeOutTimeout(int)
	 */
	public void onTouchEvent() {
		// Call from the target's touch handling to push back auto fade-out.
		lastTouchEvent = System.currentTimeMillis();
	}

	/**
	 * @see View#getVisibility()
	 */
	public int getVisibility() {
		return target.getVisibility();
	}

	/**
	 * True if the fading out was done automatically by detecting the timeout.
	 */
	public boolean isAutomaticallyFadedOut() {
		// Cleared again by the next fadeIn.
		return automaticallyFadedOut;
	}
}
