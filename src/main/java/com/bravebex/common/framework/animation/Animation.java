/*
 * Callbacks and timing that an Animator drives on each update: start, progress fraction, cancel,
 * stop, duration, loop count and start delay.
 */
package com.bravebex.common.framework.animation;

import com.bravebex.common.controls.Entity;

public interface Animation {

	void onAnimate(Entity entity, float fraction);

	void onStart(Entity entity);
	void onCancelled(Entity entity);
	void onStop(Entity entity);

	long getDuration();
	int getLoops();

	long getStartDelay();

}
