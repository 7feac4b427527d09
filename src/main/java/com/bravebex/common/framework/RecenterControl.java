/*
 * A button control that fades in while the first value passed to fixRotate is below MIN_INDENT,
 * and fades out once it rises back, and asks the scene manager to recenter when clicked. init
 * routes the control's animations through the scene manager, loads the normal and pressed bitmaps,
 * and starts the control hidden at alpha 0. fixRotate is then called with the angle array, and it
 * also turns the parent around Y by the negated second angle. setEnabled(false) hides the control
 * at once.
 */
package com.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.view.animation.Interpolator;

import com.bravebex.common.R;
import com.bravebex.common.controls.ButtonWithLabelControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.framework.animation.Animation;

class RecenterControl extends ButtonWithLabelControl {

	/**
	 * Threshold for angle[0]: a value of -0.7 shows the button, while -0.5 or -0.6 hides it.
	 */
	private final static float MIN_INDENT = -0.6f;

	private ResourcesManager resourcesManager;
	private SceneManager sceneManager;
	private boolean currentVisible;
	private boolean isEnabled;

	public RecenterControl(ResourcesManager resourcesManager, SceneManager sceneManager) {
		super();
		this.resourcesManager = resourcesManager;
		this.sceneManager = sceneManager;
	}

	@Override
	public void init() {
		super.init();
		setParent(new ParentProvider() {
			
			@Override
			public Animation startAnimation(Animation animation, Entity entity,
					String tag, Interpolator interpolator) {
				return sceneManager != null
						? sceneManager.startAnimation(animation, entity, tag, interpolator)
						: null;
			}
		});
		setImageBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), R.drawable.recenter_btn_normal),
				BitmapFactory.decodeResource(resourcesManager.getResources(), R.drawable.recenter_btn_pressed));
		setOnClickListener(new OnControlClick() {
			
			@Override
			public void click(Control control) {
				if(sceneManager != null) {
					sceneManager.onRecentered();
				}
			}
		});
		isEnabled = true;
		currentVisible = false;
		setAlpha(0f);
	}
	
	public void fixRotate(float[] angle) {
		parent.setPreRotateY(-angle[1]);
		Boolean isVisibleInUpdate = angle[0] < MIN_INDENT;
		
		// The target alpha is set only when visibility changes, not on every call while the state
		// holds.
		if(!currentVisible && isVisibleInUpdate){
			setTargetAlpha(1f);
		} 
		
		if (currentVisible && !isVisibleInUpdate){
			setTargetAlpha(0f);
		}
		
		currentVisible = isVisibleInUpdate;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
		
		// Resetting currentVisible means the next fixRotate that sees angle[0] below MIN_INDENT
		// counts as a change and calls setTargetAlpha(1f).
		if(!isEnabled) {
			currentVisible = false;
			setAlpha(0f);
		}
	}
}
