/*
 * Builds a two- or three-page tutorial, with the form fixed at construction from the sticky
 * CommonConfigurationEvent: a viewer type of 1 selects the compact form, which drops the freeze
 * page. getPages reports the page count and fillPage maps each page index to one of three page
 * builders. Every builder draws the same layout with its own icon, title, picture and caption. On
 * finish, a tag set through setTag gets the property true stored under it before the base class
 * finishes.
 */
package com.bravebex.video.scenes;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.events.CommonConfigurationEvent;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TutorialScene;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

public class VideoTutorialScene extends TutorialScene {
	/**
	 * Set once, in the constructor. It decides both the page count and what page 1 shows, so
	 * getPages and fillPage must agree on it.
	 */
	private boolean compactTutorial = false;

	/**
	 * Stays null until setTag is called. A null or empty tag means onFinish stores nothing.
	 */
	private String tutorialTag = null;

	public VideoTutorialScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
		super(sceneManager, resourcesManager, soundManager);

		// The sticky event is read, so a configuration posted before this scene existed is still
		// seen. If none was ever posted, the full three-page form is used.
		final CommonConfigurationEvent configurationEvent = EventBus.getDefault().getStickyEvent(CommonConfigurationEvent.class);
		this.compactTutorial = (configurationEvent != null && configurationEvent.getViewerType() == 1);
	}

	@Override
	public int getPages() {
		// This must match the cases in fillPage. Compact uses indices 0–1 (activity panel, then
		// player control). Full uses 0–2 (activity panel, freeze, player control).
		return compactTutorial ? 2 : 3;
	}

	@Override
	protected void onFinish() {
		if (!TextUtils.isEmpty(tutorialTag)) {
			// This is stored before super.onFinish runs, so the property is already set when the
			// base finish logic executes.
			getResourcesManager().setProperty(tutorialTag, true);
		}

		super.onFinish();
	}

	@Override
	public void setTag(final String tag) {
		this.tutorialTag = tag;
	}

	@Override
	public void fillPage(final FrameLayout frameLayout, final int pageNumber) {
		// An index outside 0–2 leaves the frame empty.
		switch (pageNumber) {
		case 0:
			addActivityPanelPage(frameLayout);
			break;
		case 1:
			if (compactTutorial) {
				addPlayerControlPage(frameLayout);
			} else {
				addFreezePage(frameLayout);
			}
			break;
		case 2:
			addPlayerControlPage(frameLayout);
			break;
		}
	}

	/**
	 * The layout is shared by all three builders, all horizontally centred. The 1×1 icon sits at
	 * y=2 and the title at y=4. The 5×5 picture is 0.5 below the vertical centre, and the caption
	 * is 3.5 below it. For a frame 10 high, centerY=5 puts the picture at 5.5 and the caption at
	 * 8.5.
	 */
	private void addActivityPanelPage(final FrameLayout frameLayout) {
		final float centerX = frameLayout.getWidth() / 2.0f;
		final float centerY = frameLayout.getHeight() / 2.0f;

		final ImageControl informImage = new ImageControl();
		informImage.setPivot(0.5f, 0.5f);
		informImage.setSize(1.0f, 1.0f);
		informImage.setPosition(centerX, 2.0f, 0.0f);
		informImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		frameLayout.addControl(informImage);

		addText(frameLayout, getString(R.string.tutorial_activity_panel_title), 1.3f, centerX, 2.0f + 2.0f, Color.WHITE);

		final ImageControl activityPanelImage = new ImageControl();
		activityPanelImage.setPivot(0.5f, 0.5f);
		activityPanelImage.setSize(5.0f, 5.0f);
		activityPanelImage.setPosition(centerX, centerY + 0.5f, 0.0f);
		activityPanelImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
		frameLayout.addControl(activityPanelImage);

		addText(frameLayout, getString(R.string.tutorial_activity_panel_text), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
	}

	/**
	 * This page has the same layout as the activity panel page, with freeze resources. It is
	 * reached only in the full form, as page 1.
	 */
	private void addFreezePage(final FrameLayout frameLayout) {
		final float centerX = frameLayout.getWidth() / 2.0f;
		final float centerY = frameLayout.getHeight() / 2.0f;

		final ImageControl informImage = new ImageControl();
		informImage.setPivot(0.5f, 0.5f);
		informImage.setSize(1.0f, 1.0f);
		informImage.setPosition(centerX, 2.0f, 0.0f);
		informImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		frameLayout.addControl(informImage);

		addText(frameLayout, getString(R.string.tutorial_freeze_title), 1.3f, centerX, 2.0f + 2.0f, Color.WHITE);

		final ImageControl freezeImage = new ImageControl();
		freezeImage.setPivot(0.5f, 0.5f);
		freezeImage.setSize(5.0f, 5.0f);
		freezeImage.setPosition(centerX, centerY + 0.5f, 0.0f);
		freezeImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_freeze_display));
		frameLayout.addControl(freezeImage);

		addText(frameLayout, getString(R.string.tutorial_freeze_display), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
	}

	/**
	 * This page is page 1 in the compact form and page 2 in the full form.
	 */
	private void addPlayerControlPage(final FrameLayout frameLayout) {
		final float centerX = frameLayout.getWidth() / 2.0f;
		final float centerY = frameLayout.getHeight() / 2.0f;

		final ImageControl informImage = new ImageControl();
		informImage.setPivot(0.5f, 0.5f);
		informImage.setSize(1.0f, 1.0f);
		informImage.setPosition(centerX, 2.0f, 0.0f);
		informImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		frameLayout.addControl(informImage);

		addText(frameLayout, getString(R.string.tutorial_player_control_title), 1.3f, centerX, 2.0f + 2.0f, Color.WHITE);

		final ImageControl playerControlImage = new ImageControl();
		playerControlImage.setPivot(0.5f, 0.5f);
		playerControlImage.setSize(5.0f, 5.0f);
		playerControlImage.setPosition(centerX, centerY + 0.5f, 0.0f);
		playerControlImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_player_control));
		frameLayout.addControl(playerControlImage);

		addText(frameLayout, getString(R.string.tutorial_player_control), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
	}
}
