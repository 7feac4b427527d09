/*
 * Shows a tutorial of up to four pages, each made of an icon, a title, an image and usually a gray
 * body text: activity panel, freeze display, player control and keyboard guide. The constructor
 * reads the sticky CommonConfigurationEvent once; viewer type 1 sets skipFeaturePage, which
 * removes the freeze page and shifts the later pages down. fillPage maps each paging index to a
 * builder through that flag. When the tutorial finishes and a tag was set, the resources manager
 * stores that tag as a property set to true. A subclass reuses the builders and the flag to insert
 * more pages.
 */
package com.bravebex.remote.scenes;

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

public class Youtube3DTutorialScene extends TutorialScene {
    /**
     * Package-private, so the 360 subclass can read it too; it is set only in the constructor, so
     * configuration events posted later do not change it.
     */
    boolean skipFeaturePage;
    /**
     * Supplied through setTag; while it is null or empty, onFinish records nothing.
     */
    private String tag = null;

    public Youtube3DTutorialScene(final SceneManager sceneManager,
                                  final ResourcesManager resourcesManager,
                                  final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        // EventBus returns the last sticky event of this type, or null if none was posted, in
        // which case skipFeaturePage is false and every page is shown.
        CommonConfigurationEvent configurationEvent = EventBus.getDefault().getStickyEvent(CommonConfigurationEvent.class);
        skipFeaturePage = configurationEvent != null && configurationEvent.getViewerType() == 1;
    }

    @Override
    public int getPages() {
        // Four pages, or three when the freeze page is skipped.
        return skipFeaturePage ? 3 : 4;
    }

    @Override
    protected void onFinish() {
        // TextUtils.isEmpty covers both null and the empty string. The property is written before
        // the base onFinish runs.
        if (!TextUtils.isEmpty(tag)){
            getResourcesManager().setProperty(tag, true);
        }
        super.onFinish();
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void fillPage(FrameLayout page, int index) {
        // With skipFeaturePage set and three pages, index 0 stays 0, index 1 becomes 2 and index 2
        // becomes 3, so fillPage2 is never called. An index that matches no case leaves the page
        // empty.
        int realIndex = skipFeaturePage && index >= 1 ? index + 1 : index;
        switch (realIndex) {
            case 0:
                fillPage1(page);
                break;
            case 1:
                fillPage2(page);
                break;
            case 2:
                fillPage3(page);
                break;
            case 3:
                fillPage4(page);
                break;
        }
    }

    // there is info about the activity panel
    protected void fillPage1(final FrameLayout page) {
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float centerX = pageWidth / 2;
        float centerY = pageHeight / 2;

        ImageControl iconControl = new ImageControl();

        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(1, 1);
        iconControl.setPosition(centerX, 2, 0);
        iconControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        page.addControl(iconControl);

        addText(page, getString(R.string.tutorial_activity_panel_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(5, 5);
        tutorialControl.setPosition(centerX, centerY + 0.5f, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
        page.addControl(tutorialControl);

        addText(page, getString(R.string.tutorial_activity_panel_text), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
    }

    // there is info about freezing the display
    protected void fillPage2(FrameLayout page) {
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float centerX = pageWidth / 2;
        float centerY = pageHeight / 2;

        ImageControl iconControl = new ImageControl();

        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(1, 1);
        iconControl.setPosition(centerX, 2, 0);
        iconControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        page.addControl(iconControl);

        addText(page, getString(R.string.tutorial_freeze_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(5, 5);
        tutorialControl.setPosition(centerX, centerY + 0.5f, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_freeze_display));
        page.addControl(tutorialControl);

        addText(page, getString(R.string.tutorial_freeze_display), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
    }

    // there is info about player control panel
    protected void fillPage3(FrameLayout page) {
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float centerX = pageWidth / 2;
        float centerY = pageHeight / 2;

        ImageControl iconControl = new ImageControl();

        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(1, 1);
        iconControl.setPosition(centerX, 2, 0);
        iconControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        page.addControl(iconControl);

        addText(page, getString(R.string.tutorial_player_control_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(5, 5);
        tutorialControl.setPosition(centerX, centerY + 0.5f, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_player_control));
        page.addControl(tutorialControl);

        addText(page, getString(R.string.tutorial_player_control), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
    }

    // keyboard shortcuts guide
    protected void fillPage4(FrameLayout page) {
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float centerX = pageWidth / 2;
        float centerY = pageHeight / 2;

        ImageControl iconControl = new ImageControl();

        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(1, 1);
        iconControl.setPosition(centerX, 2, 0);
        iconControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        page.addControl(iconControl);

        addText(page, getString(R.string.tutorial_keyboard_guide_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(11, 8);
        tutorialControl.setPosition(centerX, centerY + 0.5f, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_keyboard));
        page.addControl(tutorialControl);
    }
}
