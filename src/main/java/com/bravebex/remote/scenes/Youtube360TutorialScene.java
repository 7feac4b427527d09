/*
 * Extends the 3D tutorial with two more pages: one on the 360-3D mode and one on switching between
 * the 3D and 360 modes. The order becomes activity panel, freeze, player control, 360-3D, mode
 * switch, and the keyboard guide last. It reuses the parent's page builders and its
 * skipFeaturePage flag, which drops the freeze page in the same way.
 */
package com.bravebex.remote.scenes;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.video.R;

public class Youtube360TutorialScene extends Youtube3DTutorialScene {
    public Youtube360TutorialScene(final SceneManager sceneManager,
                                   final ResourcesManager resourcesManager,
                                   final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public int getPages() {
        // Six pages, or five when the freeze page is skipped.
        return skipFeaturePage ? 5 : 6;
    }

    @Override
    public void fillPage(FrameLayout page, int index) {
        // With skipFeaturePage set, each index from 1 up moves forward by one, so index 1 builds
        // the player-control page and index 4 builds the keyboard guide; index 0 is unchanged.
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
                fillPage5(page);
                break;
            case 4:
                fillPage6(page);
                break;
            // The parent's fourth page, the keyboard guide, comes last here, after the two 360
            // pages.
            case 5:
                fillPage4(page);
                break;
        }
    }

    // 360-3d mode instruction
    protected void fillPage5(FrameLayout page) {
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

        addText(page, getString(R.string.tutorial_360_3D_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(4.5f, 4.5f);
        tutorialControl.setPosition(centerX, centerY, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_360_3d));
        page.addControl(tutorialControl);

        addText(page, getString(R.string.tutorial_360_3D_text), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
    }

    // there is info about switch between 3d and 360 mode
    protected void fillPage6(FrameLayout page) {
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

        addText(page, getString(R.string.tutorial_switch_360_3d_title), 1.3f, centerX, 2 + 2f, Color.WHITE);

        ImageControl tutorialControl = new ImageControl();

        tutorialControl.setPivot(0.5f, 0.5f);
        tutorialControl.setSize(6.22f, 4f);
        tutorialControl.setPosition(centerX, centerY, 0);
        tutorialControl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_switch_mode));
        page.addControl(tutorialControl);

        addText(page, getString(R.string.tutorial_switch_360_3d_text), 0.9f, centerX, centerY + 3.5f, Color.LTGRAY);
    }
}
