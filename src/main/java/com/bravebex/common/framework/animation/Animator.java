/*
 * Keeps a list of running animations and advances them each time onUpdate is called, so the caller
 * must call it repeatedly, such as once per frame. startAnimation wraps an Animation, its target
 * Entity and an interpolator in an AnimationItem. A non-empty tag makes the new item cancel and
 * replace any earlier item with that tag. Each item turns elapsed wall-clock time into a loop
 * index and an interpolated fraction. Finished items leave both the list and the tag map under the
 * lock on mAnimations.
 */
package com.bravebex.common.framework.animation;

import android.text.TextUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.bravebex.common.controls.Entity;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.HashMap;

public class Animator {

	private final static String TAG = "animation";

	private final ArrayList<AnimationItem> mAnimations = new ArrayList<>();
	/**
	 * Guarded by the lock on mAnimations, like the list.
	 */
	private HashMap<String, AnimationItem> mMap = new HashMap<String, AnimationItem>();

	public Animator() {
	}

	public static class AnimationItem {

		private Animation animation = null;
		private Entity target = null;
		private String tag = null;

		/**
		 * 0 means the start time is not fixed yet; the first update sets it to the current time
		 * plus the start delay.
		 */
		private long start_time = 0;
		/**
		 * Stays -1 until the first update that runs the animation, then counts whole durations
		 * elapsed, so with 3 loops the item completes once this reaches 3.
		 */
		private int loop = -1;
		private boolean stopped;
		private final Interpolator interpolator;

		private AnimationItem(final Animation animation, final Entity target, final String tag, final Interpolator interpolator) {
			this.animation = animation;
			this.target = target;
			this.tag = tag;
			this.interpolator = interpolator != null ? interpolator : new LinearInterpolator();
			start_time = 0;
			loop = -1;
			stopped = true;
		}

		public String getTag() {
			return this.tag;
		}

		private boolean isStarted() {
			return loop >= 0;
		}

		public boolean isStopped() {
			return stopped;
		}

		/**
		 * A loop count of zero or less never ends the item by count, so such an item runs until it
		 * is cancelled through its tag, unless its duration is zero or less, which ends it after
		 * one update.
		 */
		boolean isCompleted() {
			final int loops = this.animation.getLoops();
			return (loops > 0 && loop >= loops) || (isStarted() && this.animation.getDuration() <= 0);
		}

		public Animation getAnimation() {
			return animation;
		}

		private void update () {
			final long current_time = System.currentTimeMillis();

			if (start_time == 0) {
				start_time = animation.getStartDelay() + current_time;
			}

			final long delta_time = current_time - start_time;
			if (delta_time < 0 || isCompleted()) {
				return;
			}

			if (!isStarted()) {
				this.animation.onStart(target);
				stopped = false;
			}

			final long dur = this.animation.getDuration();
			if (dur > 0) {
				loop = (int) (delta_time / dur);
				// With a 1000 ms duration and 2 loops, 1500 ms elapsed gives loop 1 and fraction
				// 0.5; 2300 ms gives loop 2, which is complete, so the fraction is forced to 1 and
				// onStop follows.
				float fraction = (float)(delta_time % dur) / dur;
				if (isCompleted()) {
					fraction = 1;
				}
				this.animation.onAnimate(target, interpolator.getInterpolation(fraction) );
				if (isCompleted()) {
					this.animation.onStop(target);
					stopped = true;
				}
			} else {
				// A non-positive duration runs onStart and onStop in the same update without
				// onAnimate; setting loop to 0 marks the item as started, so isCompleted reports
				// it done.
				loop = 0;
				this.animation.onStop(target);
				stopped = true;
			}
		}

		/**
		 * Only onCancelled runs here, never onStop; the caller removes the item from the list and
		 * map.
		 */
		private void cancel () {
			stopped = true;
			this.animation.onCancelled(target);
		}

	}

	public Animation startAnimation (final Animation animation, final Entity target, final String tag) {
		return startAnimation(animation, target, tag, null);
	}

	public Animation startAnimation (final Animation animation, final Entity target) {
		return startAnimation(animation, target, null, null);
	}

	/**
	 * Returns the Animation that was passed in, not the wrapping item; getAnimation(tag) gives the
	 * item.
	 */
	public Animation startAnimation (final Animation animation, final Entity target, final String tag, final Interpolator interpolator) {
		HLog.d(TAG, "Animator.startAnimation: " + tag);
		final AnimationItem ai = new AnimationItem(animation, target, tag, interpolator);
		synchronized (mAnimations) {
			mAnimations.add(ai);
			if (!TextUtils.isEmpty(tag)) {
				AnimationItem ai_prev = mMap.get(tag);
				if (ai_prev != null) {
					HLog.d(TAG, "Animator.stop previous animation: " + tag);
					ai_prev.cancel();
					mAnimations.remove(ai_prev);
				}
				mMap.put(tag, ai);
			}

			return animation;
		}
		
	}

	public AnimationItem getAnimation (final String tag)
	{
		synchronized (mAnimations) {
			return mMap.get(tag);
		}
	}

	public void stopAnimation (final String tag) {
		HLog.d(TAG, "Animator.stopAnimation: " + tag);
		// An untagged animation can't be stopped here and leaves the list only when it completes.
		if (!TextUtils.isEmpty(tag)) {
			synchronized (mAnimations) {
				final AnimationItem ai_prev = mMap.get(tag);
				if (ai_prev != null) {
					ai_prev.cancel();
					mAnimations.remove(ai_prev);
					mMap.remove(tag);
				}
			}
		}
	}

	public void onUpdate() {
		synchronized (mAnimations) {
			for (int i = 0; i < mAnimations.size(); i++) {
				final AnimationItem ai = mAnimations.get(i);
				ai.update();
				if (ai.isCompleted()) {
					// Stepping i back keeps the next item, which shifts into this slot, from being
					// skipped.
					mAnimations.remove(i--);
					final String tag = ai.getTag();
					if (!TextUtils.isEmpty(tag)) {
						mMap.remove(tag);
					}
				}
			}
		}
	}

}
