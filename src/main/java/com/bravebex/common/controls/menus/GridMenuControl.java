/*
 * Lays out an adapter's item controls as a paged grid bent around a vertical cylinder of the given
 * radius, with previous and next page buttons plus extra action buttons on an arc below the grid.
 * The button and selector setters have to run before init, which wires those controls in and flags
 * the dataset as changed. The next onUpdate then calls calc(true), which rebuilds from page zero.
 * The page buttons call calc(false), which keeps the controls already created and only creates the
 * ones missing on the new page. Focus callbacks from items and buttons set selectedControl, and
 * onUpdate moves the selector frame just behind it.
 */
package com.bravebex.common.controls.menus;

import android.graphics.BitmapFactory;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class GridMenuControl extends FrameLayout implements OnControlFocus {

    /**
     * Width and height of every page and action button; with actionsPadding it is also the arc
     * step between buttons.
     */
    private float actionButtonSize = 2f;
    /**
     * Added to the focused control's width and height to size the selector frame around it.
     */
    private float selectorPadding = 1;
    /**
     * Cylinder radius; arc steps are divided by it to get angles, and each step is first clamped
     * just under the diameter.
     */
    private float radius = 15f;

    private float itemWidth = 50f, itemHeight = 15f, itemSpaceVert = 3f, itemSpaceHoriz = 5f, actionsPadding = 1f;
    /**
     * pageIndex is zero-based; pageCount is only computed when calc allocates the controls array.
     */
    private int maxColumns = 4, maxRows = 2, pageIndex = 0, pageCount = 0;
    /**
     * Vertical position of the button row, written by calc before each updateActionsButton call.
     */
    private float actionsButtonY = 0f;

    private MenuAdapter adapter = null;
    /**
     * One slot per adapter position, filled lazily as pages are shown; a null slot means that
     * item's control has not been created yet.
     */
    private Control[] controls = null;
    private TextboxControl emptyControl = null;
    private ButtonControl prevButton = null, nextButton = null;
    private ArrayList<ButtonControl> actionsList = new ArrayList<>();
    private Control selectorControl = null;
    private Control selectedControl = null;

    /**
     * Set by init and notifyDatasetChanged; consumed on the next onUpdate so the grid is rebuilt
     * on the update pass.
     */
    private boolean isDatasetChanged = false;

    public GridMenuControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        if (selectorControl != null) {
            selectorControl.setPosition(0f, 0f, 0f);
            selectorControl.setPivot(0.5f, 0.5f);
            selectorControl.setSortIndex(10);
            selectorControl.setVisible(false);
            addControl(selectorControl);
        }
        if (prevButton != null) {
            // With a selector frame to mark focus, the button keeps scale 1; without one, focus is
            // shown by enlarging it to 1.2.
            prevButton.setFocusedScale(selectorControl != null ? 1f : 1.2f);
            prevButton.setSize(actionButtonSize, actionButtonSize);
            prevButton.setPivot(0.5f, 0.5f);
            prevButton.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control control) {
                    // Guarded so a click on the first page does nothing; calc(false) keeps the
                    // created controls and the pageCount.
                    if (pageIndex > 0) {
                        pageIndex--;
                        calc(false);
                    }
                }
            });
            prevButton.setOnFocusListener(this);
            prevButton.setVisible(false);
            addControl(prevButton);
        }
        if (nextButton != null) {
            nextButton.setFocusedScale(selectorControl == null ? 1.2f : 1f);
            nextButton.setOnFocusListener(this);
            nextButton.setSize(actionButtonSize, actionButtonSize);
            nextButton.setPivot(0.5f, 0.5f);
            nextButton.setVisible(false);
            nextButton.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control control) {
                    // Moves forward only while a later page exists, mirroring the previous button.
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        calc(false);
                    }
                }
            });
            addControl(nextButton);
        }

        // Defers the first layout to onUpdate, so the adapter can be set after init as long as it
        // is set before the first update.
        isDatasetChanged = true;
    }

    public void setPreviousButton(ButtonControl previousButton) {
        this.prevButton = previousButton;
    }

    public void setNextButton(ButtonControl nextButton) {
        this.nextButton = nextButton;
    }

    public void setSelectorControl(Control selectorControl) {
        this.selectorControl = selectorControl;
    }

    @Override
    public void onUpdate(long drawingTime) {
        super.onUpdate(drawingTime);
        // The flag is cleared before rebuilding, so a notify that arrives during calc is not lost.
        if (isDatasetChanged) {
            isDatasetChanged = false;
            calc(true);
        }
        if (selectorControl != null) {
            if (selectedControl != null) {
                // Z minus 0.5 places the frame just behind the focused control, and its
                // pre-rotation is copied so the frame faces the same way.
                selectorControl.setPosition(selectedControl.getX(), selectedControl.getY(), selectedControl.getZ() - 0.5f);
                selectorControl.setPreRotation(selectedControl.getPreRotateX(), selectedControl.getPreRotateY());
                selectorControl.setVisible(true);
            } else {
                selectorControl.setVisible(false);
            }
        }
    }

    /**
     * With newData true, resets paging and drops all item controls first; with false, it relays
     * the current page on top of existing controls.
     */
    private void calc(boolean newData) {
        if (newData) {
            this.pageIndex = 0;
            this.pageCount = 0;
            this.actionsButtonY = 0f;
            removeControls();
        }

        // With no items, the empty message is shown and the button row goes under it; the grid
        // code below is skipped.
        if (adapter.getCount() == 0) {
            if (emptyControl != null) {
                emptyControl.setVisible(true);
                // Buttons use a centred pivot, so adding half the button size plus padding keeps
                // the whole button below the message's bottom edge.
                actionsButtonY = emptyControl.getBottom() + actionButtonSize / 2f + actionsPadding;
            }
            updateActionsButton();
            return;
        }

        if (emptyControl != null) {
            emptyControl.setVisible(false);
        }

        // While hidden, nothing is laid out and the buttons are not updated; a later page click or
        // dataset change lays it out again.
        if (isVisible()) {

            int count_controls = adapter.getCount();
            // After calc(true) the array is null, so it is reallocated here and pageCount is a
            // ceiling division: 10 items at 4 by 2 gives 10/8 + 1 = 2 pages, and 16 items gives
            // exactly 2.
            if (controls == null) {
                controls = new Control[count_controls];
                pageIndex = 0;

                int items_on_page = maxColumns * maxRows;
                pageCount = count_controls / items_on_page + (count_controls % items_on_page == 0 ? 0 : 1);
            }

            int items_on_page = maxColumns * maxRows;
            int start_index = items_on_page * pageIndex;
            // Items from this page's start to the end of the data, which can be more than one
            // page.
            int count = count_controls - start_index;
            int columns = Math.min(count, maxColumns);
            // Example with 4 by 2: page 0 of 10 items gives columns 4 and rows min(10/4+1, 2) = 2;
            // page 1 has count 2, so columns 2 and rows min(2/2+1, 2) = 2, while end stays 2.
            int rows = Math.min(count / columns + 1, maxRows);

            // Clamping each step just under the diameter keeps the arc angle per step below two
            // radians.
            float r2 = radius * 2f - 0.001f;
            float fw = Math.min(r2, itemWidth + itemSpaceHoriz);
            float fh = Math.min(r2, itemHeight + itemSpaceVert);


            // Arc length over radius gives the angle per column; startAngle centres the columns on
            // angle 0. With radius 15 and a step of 7.5, the shift is 0.5 rad, so 3 columns sit at
            // -0.5, 0 and 0.5.
            double angleShift = getAngle(fw);
            double startAngle = -angleShift * (columns - 1) / 2.0;
            double angle = startAngle;

            // Centres maxRows row positions on the layout height, even when the page has fewer
            // rows, so rows do not jump between pages.
            float y = (getHeight() - (maxRows - 1) * fh) / 2f;
            float cx = getWidth() / 2f;
            float x, z;
            Control control;

            int column = 0, row = 0;
            // number of items shown on the current page
            int end = Math.min(count, rows * columns);
            for (int i = start_index; i < start_index + end; i++) {
                control = controls[i];
                // A centre column at angle 0 gets x = cx and z = 0; side columns move toward x =
                // cx plus or minus the radius and get negative z, so they sit further back.
                x = cx + (float) (Math.sin(angle) * radius);
                z = (float) (Math.cos(angle) * radius) - radius;
                if (control != null) {
                    control.setVisible(true);
                } else {
                    // New controls are bound to the absolute adapter position i, not to the index
                    // within the page.
                    control = adapter.createControl();
                    adapter.bindControl(control, i);
                    control.setVisible(true);
                    control.setSize(itemWidth, itemHeight);
                    control.setPivot(0.5f, 0.5f);
                    control.setOnFocusListener(this);

                    controls[i] = control;
                    addControl(control);
                }

                control.setPosition(x, y, z);
                control.setPostRotateY(angle);

                // After the last column, the angle resets and y moves down one row step; leaving
                // after rows rows stops the loop before the next page's items.
                column++;
                if (column >= columns) {
                    column = 0;

                    angle = startAngle;
                    y += fh;

                    row++;
                    if (row >= rows)
                        break;
                } else {
                    angle += angleShift;
                }
            }
            // One row step below the last of the maxRows positions, whatever the number of rows
            // actually filled.
            actionsButtonY = (getHeight() - (maxRows - 1) * fh) / 2f + (float) ((double) fh * maxRows);

            // Hides the controls of every other page; slots never created are still null and
            // skipped.
            for (int i = 0; i < count_controls; i++) {
                if (i < start_index || i >= start_index + end) {
                    control = controls[i];
                    if (control != null)
                        control.setVisible(false);
                }
            }

            updateActionsButton();
        }
    }

    /**
     * Converts an arc length on the cylinder to the angle in radians it covers.
     */
    private double getAngle(float length) {
        return length / radius;
    }

    private void updateActionsButton() {
        // Two extra slots are kept for the previous button at the left end and the next button at
        // the right end of the arc.
        int count = actionsList.size() + 2;
        float cx = getWidth() / 2f;
        float r2 = radius * 2f - 0.001f;
        float fw = Math.min(r2, actionButtonSize + actionsPadding);

        double shiftAngle = getAngle(fw);
        double angle = -shiftAngle * (count - 1) / 2.0;

        float x;
        float z;
        // The page buttons only get their Y and pre-rotation here; the action buttons in between
        // also get x, z and post-rotation.
        prevButton.setY(actionsButtonY);
        prevButton.setPreRotateY(angle);

        angle += shiftAngle;

        for (ButtonControl control : actionsList) {
            x = cx + (float) (Math.sin(angle) * radius);
            z = (float) (Math.cos(angle) * radius) - radius;
            control.setVisible(true);
            control.setPosition(x, actionsButtonY, z);
            control.setPostRotateY(angle);

            angle += shiftAngle;
        }

        nextButton.setY(actionsButtonY);
        nextButton.setPreRotateY(angle);

        // The previous button shows from page 1 on, and the next button until the last page; with
        // pageCount 0 both stay hidden.
        prevButton.setVisible(pageIndex > 0);
        nextButton.setVisible(pageIndex < pageCount - 1);

        // A page button that was just hidden can't stay selected, so the selector is not left
        // drawn over it.
        if ((nextButton == selectedControl && !nextButton.isVisible()) ||
                (prevButton == selectedControl && !prevButton.isVisible())) {
            selectedControl = null;
        }
    }


    /**
     * The array sized here is discarded by the calc(true) that a dataset change triggers, which
     * allocates it again.
     */
    public void setAdapter(MenuAdapter adapter) {
        this.adapter = adapter;
        controls = new Control[adapter.getCount()];
        Arrays.fill(controls, null);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setMaxColumns(int max) {
        maxColumns = max;
    }

    public void setMaxRows(int max) {
        maxRows = max;
    }

    public void setItemSize(float w, float h) {
        itemWidth = w;
        itemHeight = h;
    }

    /**
     * The selector must already be set for the focused scale to be chosen right; the button stays
     * hidden until the row is laid out.
     */
    public void addActionButton(ButtonControl control) {
        control.setFocusedScale(selectorControl != null ? 1f : 1.2f);
        control.setSize(actionButtonSize, actionButtonSize);
        control.setPivot(0.5f, 0.5f);
        control.setVisible(false);
        control.setOnFocusListener(this);

        actionsList.add(control);
        addControl(control);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        nextButton = null;
        prevButton = null;
        controls = null;
    }

    /**
     * Detaches every created item control and clears the array, so the next calc allocates a fresh
     * one and recomputes pageCount.
     */
    public void removeControls() {
        if (controls != null) {
            for (Control item : controls) {
                if (item != null) {
                    removeControl(item);
                }
            }
            controls = null;
        }
    }

    /**
     * A previous, different empty control is detached before the new one is attached hidden; calc
     * shows it only when the adapter has no items.
     */
    public void setEmptyControl(TextboxControl control) {
        if (emptyControl != control) {
            if (emptyControl != null) {
                removeControl(emptyControl);
            }
        }
        emptyControl = control;
        emptyControl.setVisible(false);
        addControl(emptyControl);
    }

    /**
     * The rebuild happens on the next onUpdate and always returns to page zero.
     */
    public void notifyDatasetChanged() {
        this.isDatasetChanged = true;
    }

    public void setItemPadding(float horiz, float vert) {
        this.itemSpaceHoriz = horiz;
        this.itemSpaceVert = vert;
    }

    public void setActionsButtonSize(float size, float padding) {
        actionButtonSize = size;
        actionsPadding = padding;
    }

    @Override
    public void focus() {

    }

    @Override
    public void unfocus() {

    }

    @Override
    public void onControlFocused(Control control) {
        if (selectedControl != control) {
            selectedControl = control;
            if (selectorControl != null) {
                selectorControl.setSize(control.getWidth() + selectorPadding, control.getHeight() + selectorPadding);
            }
            getSoundManager().playSound(SoundManager.SOUND_CLICK);
        }
    }

    @Override
    public void onControlUnfocused(Control control) {
        if (selectedControl == control) {
            selectedControl = null;
        }
    }



    /**
     * Builds a menu with image buttons for previous and next and an image frame as the selector,
     * created without a scene manager.
     */
    public static class Builder {

        final SoundManager soundManager;
        final ResourcesManager resourcesManager;

        public Builder(SoundManager soundManager, ResourcesManager resourcesManager) {
            this.soundManager = soundManager;
            this.resourcesManager = resourcesManager;
        }

        public GridMenuControl build(int drawableIdPrev, int drawableIdNext, int drawableIdFrame) {
            GridMenuControl control = new GridMenuControl(null, resourcesManager, soundManager);

            ButtonControl buttonControl = new ButtonControl();
            buttonControl.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), drawableIdPrev), null);
            control.setPreviousButton(buttonControl);

            buttonControl = new ButtonControl();
            buttonControl.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), drawableIdNext), null);
            control.setNextButton(buttonControl);

            ImageControl frameControl = new ImageControl();
            frameControl.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), drawableIdFrame));
            control.setSelectorControl(frameControl);

            return control;
        }
    }
}
