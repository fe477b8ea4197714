/*
 * A caller sets the state with setState, the limits with the two setters, then calls update with
 * the current time each frame and reads getPosition, stopping once isAtRest holds. Both limits
 * start at 0 until set. getDistanceToLimit gives a subclass's onUpdate the overshoot to act on
 * before update clamps it.
 */
package com.lorvozo.android.widget.epg;

/**
 * Scroll physics shared by the EPG lists: a position and a velocity (px/s) that the subclasses'
 * onUpdate moves on at each {@link #update(long)}, between a lowest and a highest position.
 */
public abstract class Dynamics {

	protected float mPosition;
	protected float mVelocity;
	protected float mMaxPosition;
	protected float mMinPosition;
	/**
	 * Time in ms of the last setState or update; the next update measures its step from it.
	 */
	protected long mLastTime;

	public void setState(final float position, final float velocity, final long now) {
		mVelocity = velocity;
		mPosition = position;
		mLastTime = now;
	}

	public float getPosition() {
		return mPosition;
	}

	public float getVelocity() {
		return mVelocity;
	}

	/**
	 * At rest when the speed is under velocityTolerance and the position lies inside the limits,
	 * give or take positionTolerance.
	 */
	public boolean isAtRest(final float velocityTolerance, final float positionTolerance) {
		final boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
		// Strict comparisons: with limits 0..100 and a position tolerance of 1, a position of 99.5
		// is within, but 101 is not, because 100 < 100 fails.
		final boolean withinLimits = mPosition - positionTolerance < mMaxPosition
				&& mPosition + positionTolerance > mMinPosition;
		return standingStill && withinLimits;
	}

	public void setMaxPosition(final float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(final float minPosition) {
		mMinPosition = minPosition;
	}

	/**
	 * Moves the state on to the time now (ms), as one step of the elapsed time. A position carried
	 * past a limit stops there, so a fling that reaches the end of the list comes to rest.
	 */
	public void update(final long now) {
		// The elapsed time is cast to int milliseconds before onUpdate sees it.
		onUpdate((int) (now - mLastTime));
		mLastTime = now;
		// With limits -500..0, a position of 12 after onUpdate becomes 0 with velocity 0, so after
		// update getDistanceToLimit returns 0 whenever min ≤ max; only onUpdate sees a nonzero
		// value.
		if (mPosition < mMinPosition || mPosition > mMaxPosition) {
			mPosition = Math.max(mMinPosition, Math.min(mMaxPosition, mPosition));
			mVelocity = 0;
		}
	}

	/**
	 * Signed distance from the position back to the nearest limit it has passed; 0 inside them.
	 */
	protected float getDistanceToLimit() {
		float distanceToLimit = 0;
		if (mPosition > mMaxPosition) {
			// Negative above the max, positive below the min: a max of 0 and a position of 30 give
			// -30.
			distanceToLimit = mMaxPosition - mPosition;
		} else if (mPosition < mMinPosition) {
			distanceToLimit = mMinPosition - mPosition;
		}
		return distanceToLimit;
	}

	/**
	 * Moves position and velocity on by dt milliseconds.
	 */
	protected abstract void onUpdate(int dt);
}
