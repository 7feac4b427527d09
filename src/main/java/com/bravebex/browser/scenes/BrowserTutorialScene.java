/*
 * Builds a four-page tutorial scene. Every page has a small icon near the top and a title under
 * it. Pages 0 to 2 use the inform icon and the last page uses the warning icon. Each page also has
 * a larger picture just below the vertical middle, and every page except the third ends with a
 * grey caption. The base scene asks for the page count, then calls fillPage once per index. When
 * the scene finishes, the flag named by the tag is stored as true before the base finish runs.
 */
package com.bravebex.browser.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TutorialScene;

import in.bravebex.browser.R;

public class BrowserTutorialScene extends TutorialScene {
    /**
     * Name of the property that onFinish sets to true; a null or empty tag means nothing is
     * recorded.
     */
    protected String tag = null;

    public BrowserTutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public int getPages() {
        // Has to agree with fillPage, which has cases only for indices 0 to 3.
        return 4;
    }

    @Override
    protected void onFinish() {
        // TextUtils.isEmpty is true for both null and "", so neither value creates a property.
        if (!TextUtils.isEmpty(tag)) {
            getResourcesManager().setProperty(tag, true);
        }
        // The property is written before the base finish, so it is already stored when the base
        // class runs its own finish.
        super.onFinish();
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void fillPage(FrameLayout page, int pageIndex) {
        // There is no default case, so an index outside 0 to 3 leaves the page with no controls.
        switch (pageIndex) {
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

    /**
     * x is the horizontal centre and y is half the page height. For a page 10 high, the icon sits
     * at 2 and the title at 4. The 5 by 5 picture is centred at 5.5 and the caption at 8.5.
     */
    private void fillPage1(FrameLayout page) {
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        // cy is a running vertical cursor that starts at 2. It moves down by 2 after the icon, so
        // the title lands at 4.
        float cy = 2;
        ImageControl img;
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(1, 1);
            img.setPosition(x, cy, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
            page.addControl(img);
            cy += 2;
        }
        // 0xFFFFFFFF is opaque white at scale 1.3 for titles, and 0xFFCCCCCC is light grey at 0.9
        // for captions, in ARGB order.
        addText(page, getString(R.string.tutorial_activity_panel_title), 1.3f, x, cy, 0xFFFFFFFF);
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(5, 5);
            img.setPosition(x, y + 0.5f, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
            page.addControl(img);
        }
        addText(page, getString(R.string.tutorial_activity_panel_text), 0.9f, x, y + 3.5f, 0xFFCCCCCC);
    }

    /**
     * Same layout as page 1, but with a 2 by 2 picture.
     */
    private void fillPage2(FrameLayout page) {
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        float cy = 2;
        ImageControl img;
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(1, 1);
            img.setPosition(x, cy, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
            page.addControl(img);
            cy += 2;
        }
        addText(page, getString(R.string.tutorial_browser_title), 1.3f, x, cy, 0xFFFFFFFF);
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(2, 2);
            img.setPosition(x, y + 0.5f, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_browser));
            page.addControl(img);
        }
        addText(page, getString(R.string.tutorial_browser_text), 0.9f, x, y + 3.5f, 0xFFCCCCCC);
    }

    /**
     * This page has no caption, and its picture is the largest at 11 by 8, centred at the same
     * height as on the other pages.
     */
    private void fillPage3(FrameLayout page) {
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        float cy = 2;
        ImageControl img;
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(1, 1);
            img.setPosition(x, cy, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
            page.addControl(img);
            cy += 2;
        }
        addText(page, getString(R.string.tutorial_keyboard_guide_title), 1.3f, x, cy,  0xFFFFFFFF);
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(11, 8);
            img.setPosition(x, y + 0.5f, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_keyboard));
            page.addControl(img);
        }
    }

    /**
     * Swaps the inform icon for the warning icon and uses a 3 by 3 picture.
     */
    private void fillPage4(FrameLayout page) {
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        float cy = 2;
        ImageControl img;
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(1, 1);
            img.setPosition(x, cy, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_warning_icon));
            page.addControl(img);
            cy += 2;
        }
        addText(page, getString(R.string.tutorial_beta_title), 1.3f, x, cy, 0xFFFFFFFF);
        {
            img = new ImageControl();
            img.setPivot(0.5f, 0.5f);
            img.setSize(3, 3);
            img.setPosition(x, y + 0.5f, 0);
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_beta));
            page.addControl(img);
        }
        addText(page, getString(R.string.tutorial_beta_text), 0.9f, x, y + 3.5f, 0xFFCCCCCC);
    }
}
