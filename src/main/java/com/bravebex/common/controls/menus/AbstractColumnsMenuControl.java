/*
 * Shows adapter items as a grid that scrolls horizontally, with a fixed number of rows per column.
 * The centered column animates toward a target, and each column's alpha, scale and depth follow
 * from its position on screen. A pool of controls is created when the adapter or geometry is
 * invalidated and then recycled: its slots map in order to the columns from leftIndex up to
 * rightIndex, and scrolling unbinds columns that leave and binds those that enter. All layout and
 * binding happen in onUpdate; setters, scroll requests and notifyInvalidate only set flags or
 * record positions for the next frame. Touchpad swipes reach the column steps through a scroll
 * detector built in init.
 */
package com.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.OnControlTouch;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.gestures.TouchpadGestureDetector;
import com.bravebex.common.framework.gestures.TouchpadScrollDetector;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class AbstractColumnsMenuControl<T extends Control> extends FrameLayout implements OnControlTouch {

    protected static final String TAG = AbstractColumnsMenuControl.class.getSimpleName();

    private float cellWidth = 5.0f;
    private float cellHeight = 6.0f;
    private float cellPadding = 0.5f;
    /**
     * alphaValues and zValues are sampled at widePositions by where a column sits across a range
     * one cell wider on each side; scaleValues are sampled at positions by where it sits across
     * the control.
     */
    private float[] alphaValues = {0.0f, 0.65f, 1.00f, 0.65f, 0.0f};
    private float[] zValues = {4.0f, 3.0f, 0.0f, 3.0f, 4.0f};
    private float[] widePositions = { 0, 0, 0.5f, 1.0f, 1.0f };
    private float[] scaleValues = { 0.8f, 1.0f, 0.8f };
    private float[] positions = { 0.0f, 0.5f, 1.0f };
    private AbstractMenuAdapter<T> adapter = null;
    private boolean datasetInvalidated = false;
    private boolean datasetChanged = false;
    private int targetIndex = 0;
    /**
     * Column centered now, or -1 before the first layout. targetIndex is the column it moves
     * toward, and leftIndex and rightIndex are the bound column range, right end exclusive.
     */
    protected int index = -1;
    private int leftIndex = -1;
    private int rightIndex = -1;
    private float focusedScale = 0.05f;
    /**
     * Horizontal offset still to animate; it is moved toward zero at shiftSpeed units per second.
     */
    private float shift = 0.0f;
    private float shiftSpeed = 13.0f;
    private int rows = 0;
    private int columns = 0;
    private int maxColumns = 0;
    /**
     * Lower bound on the pool size.
     */
    private int capacity = 0;
    private ArrayList<T> items = null;
    /**
     * Positions waiting to be rebound; notifyInvalidate and onUpdate both take lock around it.
     */
    private HashSet<Integer> invalidatedPositions = new HashSet<Integer>();
    private final Object lock = new Object();
    /**
     * Pending one-column step of 1, -1 or 0, consumed by the next onUpdate.
     */
    private int scrollDirection = 0;
    private Control focusedItem = null;
    /**
     * Tracks at most one enlarged control. Focus adds focusedScale to its scale and unfocus
     * removes it again, and nothing is tracked while focusedScale is 0.
     */
    private OnControlFocus onControlFocus = new OnControlFocus() {
        @Override
        public void onControlFocused(Control control) {
            if (focusedItem == null && focusedScale != 0.0f) {
                focusedItem = control;
                control.setScale(control.getScale() + focusedScale);
            }
        }

        @Override
        public void onControlUnfocused(Control control) {
            if (focusedItem == control) {
                focusedItem = null;
                control.setScale(control.getScale() - focusedScale);
            }
        }
    };
    private TouchpadScrollDetector scrollDetector;
    /**
     * Read only in init, so it must be set before init to affect the detector.
     */
    private int columnsScrolledAcrossToucpad = 4;

    public void setCellSize(float width, float height) {
        cellHeight = height;
        cellWidth = width;
        datasetInvalidated = true;
    }

    public void setCellPadding(float padding) {
        cellPadding = padding;
        datasetInvalidated = true;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public float getFocusedScale() {
        return focusedScale + 1.0f;
    }

    public void setFocusedScale(float value) {
        // Stored as an offset from 1: setFocusedScale(1.05) stores 0.05, and the getter returns
        // 1.05.
        this.focusedScale = value - 1.0f;
    }

    public float[] getAlphaValues() {
        return alphaValues;
    }

    /**
     * onUpdate replaces alphaValues and widePositions on each dataset invalidation, so values set
     * here last only until then.
     */
    public void setAlphaValues(float[] alphaValues) {
        this.alphaValues = alphaValues;
    }

    public float[] getZValues() {
        return zValues;
    }

    public void setZValues(float[] zValues) {
        this.zValues = zValues;
    }

    public float[] getWidePositions() {
        return widePositions;
    }

    public void setWidePositions(float[] widePositions) {
        this.widePositions = widePositions;
    }

    public float[] getScaleValues() {
        return scaleValues;
    }

    public void setScaleValues(float[] scaleValues) {
        this.scaleValues = scaleValues;
    }

    public float[] getPositions() {
        return positions;
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
    }

    public void setColumnsScrolledAcrossToucpad(int columnsScrolledAcrossToucpad) {
        this.columnsScrolledAcrossToucpad = columnsScrolledAcrossToucpad;
    }

    public AbstractColumnsMenuControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        // The step distance is the touchpad diameter divided by columnsScrolledAcrossToucpad, a
        // quarter of it with the default of 4.
        scrollDetector = new TouchpadScrollDetector(TouchpadGestureDetector.TOUCHPAD_DIAMETER / columnsScrolledAcrossToucpad);
        // horizontal scrolling only
        scrollDetector.setScrollDirection(TouchpadScrollDetector.SCROLL_DIRECTION_HORIZONTAL);
        scrollDetector.setScrollListener(new TouchpadScrollDetector.TouchpadScrollListener() {
            @Override
            public boolean onVerticalScroll(float progress) {

                return false;
            }

            @Override
            public boolean onHorizontalScroll(float progress) {

                // Acts only when the absolute progress is within EPS of 1. Positive progress steps
                // to the previous column, negative to the next.
                if(Math.abs(Math.abs(progress) - 1.0f) < TouchpadScrollDetector.EPS) {

                    HLog.d(TAG, "onHorizontalScroll: prrogress = " + progress);

                    if (progress > 0) {

                        prevColumn();
                    }
                    else {

                        nextColumn();
                    }
                }
                return true;
            }

            @Override
            public boolean cancel(float lastHorizontalProgress, float lastVerticalProgress) {

                return false;
            }
        });
    }

    @Override
    public void onUpdate(long deltaMs) {
        super.onUpdate(deltaMs);

        if (adapter != null) {
            boolean forcedUpdate = false;
            // Invalidation re-reads the grid shape from the adapter and rebuilds the pool or
            // state.
            if (datasetInvalidated) {
                forcedUpdate = true;
                datasetInvalidated = false;
                this.rows = adapter.getRows();
                this.columns = adapter.getColumns();
                this.alphaValues = new float[] { 0.0f, 0.65f, 1.00f, 0.65f, 0.0f };
                // With 3 columns, tv is 0.2 and widePositions is {0, 0.2, 0.5, 0.8, 1}.
                float tv = 1.0f / (columns + 2);
                this.widePositions = new float[] { 0, tv, 0.5f, 1.0f - tv, 1.0f };
                // Ceiling division: 10 items in 2 rows make 5 columns.
                this.maxColumns = (adapter.getCount() + rows - 1) / rows;
                // The pool holds two columns more than are visible, or capacity if that is larger;
                // 3 columns of 2 rows need 10 controls.
                int count = Math.max(capacity, (columns + 2) * rows);
                // The pool is replaced only when its size changes. Old controls are detached and
                // focus is cleared, and new ones stay invisible until laid out.
                if (items == null || items.size() != count) {
                    if (items != null) {
                        for (T item : items) {
                            if (item == focusedItem) {
                                focusedItem = null;
                            }
                            adapter.removeControl(item);
                            removeControl(item);
                        }
                    }
                    items = new ArrayList<T>();
                    for (int i = 0; i < count; i++) {
                        T control = adapter.createControl(cellWidth - cellPadding, cellHeight - cellPadding);
                        control.setAlpha(0.0f);
                        addControl(control);
                        items.add(control);
                    }
                } else if (adapter.getCount() == 0) {
                    for (T item : items) {
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        focusedItem = null;
                        adapter.unbindControl(item);
                    }
                    synchronized (lock) {
                        invalidatedPositions.clear();
                    }
                    targetIndex = 0;
                    index = -1;
                    leftIndex = -1;
                    rightIndex = -1;
                    shift = 0.0f;
                }
                datasetChanged = adapter.getCount() > 0;
            }

            // Runs when data changed or an animation is still pending.
            if (datasetChanged || (index >= 0 && (targetIndex != index || shift != 0.0f))) {
                // Applies at most one queued step per frame, keeping targetIndex between 0 and
                // maxColumns - 1.
                if (scrollDirection == 1 && targetIndex + 1 < maxColumns) {
                    targetIndex++;
                } else if (scrollDirection == -1 && targetIndex > 0) {
                    targetIndex--;
                }
                scrollDirection = 0;
                if (maxColumns > 0) {
                    // Frame time is capped at one second. update(0, ...) first does the initial
                    // placement or the forced relayout without moving. The loop then spends the
                    // time, and each call returns what is left after finishing a column, so the
                    // next column's step starts within the same frame.
                    long remainder = Math.min(1000, deltaMs);
                    update(0, forcedUpdate);
                    do {
                        remainder = update(remainder, false);
                    } while (remainder > 0);
                }
                if (forcedUpdate) {
                    // After a forced update, every position in the bound columns is rebound:
                    // position p belongs to column p / rows and goes to slot p - leftIndex * rows.
                    if (leftIndex < rightIndex) {
                        int count = adapter.getCount();
                        int item_index, index;
                        for (int position = 0; position < count; position++) {
                            item_index = position / rows;
                            if (item_index >= leftIndex && item_index < rightIndex) {
                                index = position - leftIndex * rows;
                                if (index >= 0) {
                                    if (index < items.size()) {
                                        adapter.bindControl(items.get(index),
                                                position);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Only recorded positions whose column is bound are rebound here; the rest are
                // bound anyway when their column enters the window.
                synchronized (lock) {
                    if (!invalidatedPositions.isEmpty()) {
                        for (Integer position : invalidatedPositions) {
                            int item_index = position / rows;
                            if (item_index >= leftIndex && item_index < rightIndex) {
                                int index = position - leftIndex * rows;
                                if (index >= 0 && index < items.size()) {
                                    T item = items.get(index);
                                    adapter.bindControl(item, position);
                                }
                            }
                        }
                        invalidatedPositions.clear();
                    }
                }

                datasetChanged = false;
            }
        }
    }

    /**
     * Advances the scroll animation by deltaMs, moves the bound window when the centered column
     * changes, and lays out every slot. It returns the milliseconds left over when the shift
     * reaches zero early, otherwise 0.
     */
    private long update(long deltaMs, boolean forcedUpdate) {
        long remaineder = 0;
        boolean isUpdate = true;
        // First layout: column 0 is centered with a shift of hc cells, so it slides in from the
        // right. With 3 columns, hc is 2 and the shift is 10 at the default cell width of 5.
        if (this.index == -1) {
            this.index = 0;
            int hc = (columns + 1) / 2;
            this.shift = cellWidth * hc;
            updateControls(0, hc);
        } else if (forcedUpdate || this.index != targetIndex || this.shift != 0.0f) {
            // The index steps only while at rest. The shift of plus or minus cellWidth keeps the
            // content where it was on screen, leaving the last cell to slide.
            if (this.shift == 0.0f) {
                if (targetIndex > index) {
                    this.index++;
                    this.shift = cellWidth;
                } else if (targetIndex < index) {
                    this.index--;
                    this.shift = -cellWidth;
                }
                int hc = (columns + 1) / 2;
                // The window spans hc columns on each side of index, clamped to the data: index 3,
                // hc 2 and maxColumns 5 give columns 1 to 4.
                updateControls(Math.max(0, this.index - hc), Math.min(maxColumns, this.index + hc));
            }
            // At shiftSpeed 13, a 100 ms frame gives dx 1.3.
            float dx = (deltaMs / 1000.0f) * shiftSpeed;
            float absshift = Math.abs(shift);
            if (absshift == dx) {
                shift = 0.0f;
            } else if (absshift < dx) {
                // The overshoot is converted back to milliseconds: a shift of 0.6 against dx 1.3
                // leaves 0.7, which returns 53 ms.
                float overshoot = dx - absshift;
                shift = 0.0f;
                remaineder = (int) (1000 * overshoot / shiftSpeed);
            } else {
                // dx takes the sign that moves shift toward zero.
                if (this.shift > 0.0f) {
                    dx = -dx;
                }
                this.shift += dx;
            }
        } else {
            isUpdate = false;
        }
        if (forcedUpdate || isUpdate) {
            float centerY = getHeight() / 2.0f;
            float centerX = getWidth() / 2.0f;
            float left = cellWidth / 2.0f;
            float right = getWidth() - cellWidth / 2.0f;
            // Fallback range when the control is narrower than one cell.
            if (left >= right) {
                right = (cellWidth - 0.5f) * columns;
            }
            int visible_columns = rightIndex - leftIndex;
            int index = 0;
            // Lays out one column beyond the bound window. x comes from the column's distance to
            // index plus the shift. With the default tables, a column at kx2 0.5 takes alpha 1.0
            // and z 0.0, the values listed at that point.
            for (int i = 0; i <= visible_columns; i++) {
                float x = shift + centerX + (leftIndex + i - this.index) * cellWidth;
                float kx = Math.min(1.0f, Math.max(0.0f, Utilities.interpolate(x, left, right, 0.0f, 1.0f)));
                float kx2 = Math.min(1.0f, Math.max(0.0f, Utilities.interpolate(x, left - cellWidth, cellWidth + right, 0.0f, 1.0f)));
                float alpha = Utilities.interpolate(alphaValues, widePositions, kx2);
                float z = Utilities.interpolate(zValues, widePositions, kx2);
                float scale = Utilities.interpolate(scaleValues, positions, kx);
                float item_height = cellHeight * scale;
                // Rows are stacked around the vertical center, with the cell height scaled along
                // with the column.
                float start_y = centerY - item_height * rows / 2.0f;
                for (int e = 0; e < rows; e++) {
                    float y = start_y + (e + 0.5f) * item_height;
                    T item = items.get(index);
                    item.setPosition(x, y, z);
                    item.setAlpha(alpha);
                    // The focused control keeps its extra scale, since this setScale would
                    // otherwise drop it.
                    item.setScale(scale + (item == focusedItem ? focusedScale : 0.0f));
                    index++;
                }
            }
        }

        return remaineder;
    }

    /**
     * Moves the bound window so that slot k holds column left_index + k / rows. On the first call
     * every slot is bound or cleared. After that, only entering or leaving columns change. The
     * right side is handled first because its slot offsets assume slot 0 still holds the old
     * leftIndex column, and the rotations below change that. Newly bound positions are removed
     * from invalidatedPositions, since binding has just refreshed them.
     */
    private void updateControls(int left_index, int right_index) {
        if (leftIndex != -1 && rightIndex != -1) {
            int left = left_index - leftIndex;
            int right = right_index - rightIndex;
            int items_count = adapter.getCount();
            int start_index;
            int index;
            int start_item;
            T item;
            // The window grew on the right: positions are bound into the free slots after the
            // current range. The inner loop stops at the first position past the data.
            if (right > 0) {
                index = 0;
                start_item = (rightIndex - leftIndex) * rows;
                for (int i = 0; i < right; i++) {
                    start_index = (rightIndex + i) * rows;
                    for (int e = 0; e < rows; e++) {
                        item = items.get(start_item + index);
                        if (start_index + index < items_count) {
                            item.setOnFocusListener(onControlFocus);
                            item.setOnTouchListener(this);
                            adapter.bindControl(item, start_index + index);
                            synchronized (lock) {
                                invalidatedPositions.remove(start_index + index);
                            }
                        } else {
                            break;
                        }
                        index++;
                    }
                }
            } else if (right < 0) {
                int count = -right;
                index = (rightIndex - leftIndex) * rows - 1;
                for (int i = 0; i < count; i++) {
                    for (int e = 0; e < rows; e++) {
                        item = items.get(index);
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        adapter.unbindControl(item);
                        index--;
                    }
                }
            }
            if (left < 0) {
                int count = -left;
                // Rotating right moves the free tail slots to the front for the new leading
                // columns.
                Collections.rotate(items, rows * count);
                index = 0;
                for (int i = 0; i < count; i++) {
                    start_index = (left_index + i) * rows;
                    for (int e = 0; e < rows; e++) {
                        item = items.get(index);
                        if (start_index + index < items_count) {
                            item.setOnFocusListener(onControlFocus);
                            item.setOnTouchListener(this);
                            adapter.bindControl(item, start_index + index);
                            synchronized (lock) {
                                invalidatedPositions.remove(start_index + index);
                            }
                        } else {
                            break;
                        }
                        index++;
                    }
                }
            } else if (left > 0) {
                // The window shrank on the left: the leading slots are unbound, then rotated to
                // the tail.
                index = 0;
                for (int i = 0; i < left; i++) {
                    for (int e = 0; e < rows; e++) {
                        item = items.get(index);
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        adapter.unbindControl(item);
                        index++;
                    }
                }
                Collections.rotate(items, -left * rows);
            }
            this.leftIndex = left_index;
            this.rightIndex = right_index;
        } else {
            // First binding: slots fill from column this.index for visible_columns columns where
            // data exists. The other slots lose their listeners and focus and are unbound.
            int visible_columns = right_index - left_index;
            int items_count = adapter.getCount();
            int index = 0;
            int start_index = this.index * rows;
            for (int i = 0; i < columns + 2; i++) {
                for (int e = 0; e < rows; e++) {
                    T item = items.get(index);
                    if (i < visible_columns && start_index + index < items_count) {
                        item.setOnFocusListener(onControlFocus);
                        item.setOnTouchListener(this);
                        adapter.bindControl(item, start_index + index);
                        synchronized (lock) {
                            invalidatedPositions.remove(start_index + index);
                        }
                    } else {
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        if (item == focusedItem) {
                            focusedItem = null;
                        }
                        adapter.unbindControl(item);
                    }
                    index++;
                }
            }
            this.leftIndex = left_index;
            this.rightIndex = right_index;
        }
    }

    /**
     * Only a different adapter instance triggers a rebuild.
     */
    public void setAdapter(AbstractMenuAdapter<T> adapter) {
        if (this.adapter != adapter) {
            datasetInvalidated = true;
        }
        this.adapter = adapter;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Only queues the step. targetIndex changes in the next onUpdate, and several calls in one
     * frame still give a single step.
     */
    public void nextColumn() {
        if (targetIndex + 1 < maxColumns) {
            scrollDirection = 1;
            datasetChanged = true;
        }
    }

    public void prevColumn() {
        if (targetIndex > 0) {
            scrollDirection = -1;
            datasetChanged = true;
        }
    }

    public void notifyDataSetInvalidate() {
        datasetInvalidated = true;
    }

    /**
     * The position is rebound in the next onUpdate if its column is bound.
     */
    public void notifyInvalidate(int position) {
        synchronized (lock) {
            invalidatedPositions.add(position);
            datasetChanged = true;
        }
    }

    /**
     * Ignored while an animation is still moving toward the target.
     */
    public void scrollToLeft() {
        if (getTargetIndex() == getIndex()) {
            prevColumn();
        }
    }

    public void scrollToRight() {
        if (getTargetIndex() == getIndex()) {
            nextColumn();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo touchInfo, @Nullable Control target) {
        HLog.d(TAG, "onTouchEvent " + touchInfo);
        // The detector sees each touch before the base class handles it.
        scrollDetector.onTouchEvent(touchInfo, target);
        return super.onTouchEvent(touchInfo, target);
    }
}
