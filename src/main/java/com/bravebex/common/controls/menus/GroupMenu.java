/*
 * Shows a horizontal row of groups, where each group stacks all of its item controls at one spot
 * and makes only its main item visible. init asks the adapter for every control and tags each with
 * a uid of group times 100 plus item. updateItems, run from onUpdate when flagged, positions the
 * groups and picks each visible main item. Two selector images are drawn beside every visible
 * control during onDraw. The focused uid switches that pair to its active image. The adapter and
 * the selectors from the Builder must be set before init.
 */
package com.bravebex.common.controls.menus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.bravebex.common.R;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.DoubleImageControl;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.OnControlSelect;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.engine.GlEngine;

import java.util.Arrays;

public class GroupMenu extends FrameLayout implements OnControlFocus, OnControlClick {

    private float menuItemWidth = 3f;
    private float menuItemHeight = 3f;
    /**
     * Derived from the initial item height when the field is initialised; it is not recomputed
     * later.
     */
    private float selectorWidth = menuItemHeight * 0.2835821f;
    private float verticalSpan = 0.5f;
    private float horizontalSpan = 0.3f;

    /**
     * Uid of the focused item control, or -1 when none is focused.
     */
    private int selectedUid = -1;
    private GroupMenuAdapter adapter = null;
    private DoubleImageControl rightSelector = null;
    private DoubleImageControl leftSelector = null;

    private GroupItem[] items = null;
    /**
     * Index of the item shown for each group; all start at 0.
     */
    private int[] mainItemId = null;

    private boolean updateItem = false;

    protected OnControlSelect selectListener = null;

    public GroupMenu(SceneManager sceneManager, ResourcesManager resourceManager, SoundManager soundManager) {
        super(sceneManager, resourceManager, soundManager);
    }

    @Override
    public void init() {
        int count = adapter.getGroupsCount();
        items = new GroupItem[count];
        mainItemId = new int[count];
        Arrays.fill(mainItemId, 0);
        // The width is all item widths plus, between neighbours, the span and both selectors: 3
        // groups with the defaults give 9 + 2 × (0.3 + 1.70) ≈ 13.0, clamped to item widths alone
        // when there are no gaps.
        setSize(count * menuItemWidth + Math.max((count - 1) * (horizontalSpan + selectorWidth * 2f), 0f), menuItemHeight);

        for (int i = 0; i < count; i++) {
            int items_count = adapter.getCount(i);
            GroupItem groupItem = new GroupItem();
            items[i] = groupItem;
            groupItem.items = new MenuItem[items_count];
            for (int j = 0; j < items_count; j++) {
                MenuItem menuItem = new MenuItem();
                groupItem.items[j] = menuItem;
                Control control = adapter.createControl(i, j);
                // onDraw decodes this uid with division and remainder by 100, which matches only
                // while every group has fewer than 100 items.
                control.setUid(i * 100 + j);
                control.setOnFocusListener(this);
                control.setOnClickListener(this);
                menuItem.control = control;

                control.setSize(menuItemWidth, menuItemHeight);
                addControl(control);
            }
        }

        leftSelector.setSize(selectorWidth, menuItemHeight);
        leftSelector.setPivot(1f, 0f);
        rightSelector.setSize(selectorWidth, menuItemHeight);
        // The selectors are not added as child controls, so this menu must drive their init,
        // onUpdate, onDraw and dismiss itself.
        leftSelector.setParent(getControlsGroupParent());
        rightSelector.setParent(getControlsGroupParent());
        leftSelector.init();
        rightSelector.init();

        updateItem = true;
    }

    /**
     * Places every item of a group at the same x and y, with only the main item visible; x then
     * moves one item width plus span and two selectors to the next group.
     */
    private void updateItems() {
        int count = adapter.getGroupsCount();

        float x = 0;
        float y = 0;

        for (int i = 0; i < count; i++) {
            GroupItem groupItem = items[i];
            int items_count = groupItem.items.length;
            MenuItem menuItem;
            Control control;
            int mainItem = mainItemId[i];
            int m = 0;
            for (int j = 0; j < items_count; j++) {
                // Visits the main item first, then the rest in order while skipping it: with 4
                // items and main 2 the order is 2, 0, 1, 3.
                if (j == 0) {
                    menuItem = groupItem.items[mainItem];
                } else {
                    if (m == mainItem) {
                        m++;
                    }
                    menuItem = groupItem.items[m];
                    m++;
                }
                control = menuItem.control;
                menuItem.x = x;
                menuItem.y = y;
                control.setPosition(x, y, 0f);
                control.setVisible(j == 0);
            }
            x += menuItemWidth + (horizontalSpan + selectorWidth * 2f);
        }
    }

    /**
     * The item must be a valid index in that group; the layout is redone only when the main item
     * actually changes.
     */
    public void setSelectedItem(int group, int item) {
        if (mainItemId[group] != item) {
            mainItemId[group] = item;
            updateItem = true;
        }
    }

    @Override
    public void onUpdate(long drawingTime) {
        super.onUpdate(drawingTime);

        if (updateItem) {
            updateItem = false;
            updateItems();
        }

        leftSelector.onUpdate(drawingTime);
        rightSelector.onUpdate(drawingTime);
    }

    public void notifyUpdateItems() {
        updateItem = true;
    }

    @Override
    public void onDraw(@NonNull GlEngine engine, @NonNull float[] view, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
        super.onDraw(engine, view, headView, perspective, eye);
        int groupsCount = adapter.getGroupsCount();
        // With no focus, -1 / 100 is 0 and -1 % 100 is -1, so no item matches and every selector
        // shows its inactive image.
        int currentGroup = selectedUid / 100;
        int currentItem = selectedUid % 100;

        for (int i = 0; i < groupsCount; i++) {
            GroupItem groupItem = items[i];
            int count = groupItem.items.length;
            MenuItem menuItem;
            Control control;
            for (int j = 0; j < count; j++) {
                menuItem = groupItem.items[j];
                control = menuItem.control;
                // One pair of selector controls is repositioned and drawn again for each visible
                // item, not kept per item.
                if (control.isVisible()) {
                    boolean fSelected = i == currentGroup && j == currentItem;
                    leftSelector.setProgress(fSelected ? 1f : 0f);
                    rightSelector.setProgress(fSelected ? 1f : 0f);

                    float x = control.getX();
                    float y = control.getY();
                    // Left pivot (1, 0) puts the left selector's right edge at the control's x,
                    // and the right selector starts at x plus the item width; the z offset places
                    // both slightly behind.
                    float z = control.getZ() - 0.1f;
                    leftSelector.setPosition(x, y, z);
                    rightSelector.setPosition(x + menuItemWidth, y, z);
                    leftSelector.onDraw(engine, view, headView, perspective, eye);
                    rightSelector.onDraw(engine, view, headView, perspective, eye);
                }
            }
        }
    }

    public void setAdapter(GroupMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onControlFocused(Control control) {
        selectedUid = (int) control.getUid();
    }

    @Override
    public void onControlUnfocused(Control control) {
        if (selectedUid == control.getUid())
            selectedUid = -1;
    }

    @Override
    public void click(Control control) {
        if (selectListener != null)
            selectListener.selected(control);
    }

    private void setSelectorControls(DoubleImageControl left, DoubleImageControl right) {
        leftSelector = left;
        rightSelector = right;
    }

    @Override
    public void dismiss() {
        if (leftSelector != null) {
            leftSelector.dismiss();
        }
        if (rightSelector != null) {
            rightSelector.dismiss();
        }
        super.dismiss();
    }

    public void setSelectListener(OnControlSelect selectListener) {
        this.selectListener = selectListener;
    }


    public static class Builder {
        final SceneManager sceneManager;
        final ResourcesManager resourcesManager;
        final SoundManager soundManager;

        public Builder(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
            this.sceneManager = sceneManager;
            this.resourcesManager = resourcesManager;
            this.soundManager = soundManager;
        }

        public GroupMenu build() {
            GroupMenu control = new GroupMenu(sceneManager, resourcesManager, soundManager);

            Resources resources = resourcesManager.getResources();

            DoubleImageControl selectorControlLeft = new DoubleImageControl();
            Bitmap bmpInact = BitmapFactory.decodeResource(resources, R.drawable.group_frame_left_inactive);
            Bitmap bmpAct = BitmapFactory.decodeResource(resources, R.drawable.group_frame_left_active);
            selectorControlLeft.setImageBitmap(bmpInact, bmpAct);
            // These bitmaps are recycled as soon as setImageBitmap returns, so the selector can't
            // rely on them afterwards.
            bmpInact.recycle();
            bmpAct.recycle();


            DoubleImageControl selectorControlRight = new DoubleImageControl();
            bmpInact = BitmapFactory.decodeResource(resources, R.drawable.group_frame_right_inactive);
            bmpAct = BitmapFactory.decodeResource(resources, R.drawable.group_frame_right_active);
            selectorControlRight.setImageBitmap(bmpInact, bmpAct);
            bmpInact.recycle();
            bmpAct.recycle();

            control.setSelectorControls(selectorControlLeft, selectorControlRight);

            return control;
        }
    }



    /**
     * Holds one group's item controls, indexed by the same item number used in the uid.
     */
    private class GroupItem {
        public MenuItem[] items = null;
    }

    private class MenuItem {
        public Control control;
        public float x;
        public float y;
    }

}
