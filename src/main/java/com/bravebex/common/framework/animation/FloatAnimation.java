/*
 * An Animation whose callbacks do nothing and whose start delay is zero; it only reports the loop
 * count and duration passed to its constructor, so an Animator just times it.
 */
package com.bravebex.common.framework.animation;

import com.bravebex.common.controls.Entity;

public class FloatAnimation implements Animation {

	private final int mLoops;
	private final long mDuration;

	/**
	 * Loop counts of zero or less never complete by count.
	 */
	public FloatAnimation(final int loops, final long duration) {
		mLoops = loops;
		mDuration = duration;
	}

	@Override
	public void onStart(Entity entity) {

	}

	@Override
	public void onCancelled(Entity entity) {
	}

	@Override
	public void onStop(Entity entity) {
		
	}

	@Override
	public void onAnimate(Entity entity, float _value) {

		

	}

	@Override
	public long getStartDelay() {
		return 0;
	}

	@Override
	public int getLoops() {
		return mLoops;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

}
