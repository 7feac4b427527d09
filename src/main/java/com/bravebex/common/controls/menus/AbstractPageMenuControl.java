/*
 * Shows a centred grid page of adapter items starting at mIndex and animates page changes through
 * the adapter. It keeps two equal pools of controls with one control per page slot each. On a data
 * change, the controls tagged visible are passed to hideControl and the pools swap. The other pool
 * is then bound to the new items and passed to showControl with the scroll direction. Changing the
 * adapter or the cell size rebuilds both pools in the next onUpdate, and touches go to a swipe
 * detector created in init before reaching the layout.
 */
package com.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlTouch;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.framework.gestures.TouchpadSwipeDetector;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;

/**
 * MenuControl includes list of slidable item.
 */
public class AbstractPageMenuControl<T extends Control> extends FrameLayout implements OnControlTouch {
    /**
     * Tolerance below which setItemPadding treats a new padding as unchanged.
     */
    private static final float EPS = 0.00001f;
    /**
     * Marks the controls currently shown, so the next change hides only those.
     */
    private static final String TAG_VISIBLE = "tag:visibled";
    public static final String TAG = AbstractPageMenuControl.class.getSimpleName();

    /**
     * When true, the setCellSize values win and automatic resizing is skipped.
     */
    private boolean isCellSizeSetForced = false;

    private float cellWidth = 0;
    private float cellHeight = 0;
    private float padding = 0.5f;

    private TouchpadSwipeDetector swipeDetector;
    private TouchpadSwipeDetector.TouchpadSwipeListener swipeListener;

    protected AbstractPageMenuAdapter<T> adapter = null;
    protected boolean datasetInvalidated = false;
    protected boolean datasetChanged = false;
    protected int mIndex = 0;
    /**
     * Either +1 or -1, set by setIndex from whether the index grew or shrank, and passed to
     * showControl and hideControl.
     */
    protected int scrollDirection = 1;
    protected ArrayList<T> items = null;
    /**
     * Pool that held the previous page; it swaps with items on each change so outgoing controls
     * can animate while incoming ones appear.
     */
    protected ArrayList<T> oldItems = null;

    /**
     * Constructor.
     *
     * @param sceneManager    scene manager
     * @param resourcesManager resources manager
     * @param soundManager    sounds manager
     */
    public AbstractPageMenuControl(final SceneManager sceneManager,
                                   final ResourcesManager resourcesManager,
                                   final SoundManager soundManager) {

        super(sceneManager,
                resourcesManager,
                soundManager);
    }

    public void setSwipeListener(TouchpadSwipeDetector.TouchpadSwipeListener swipeListener) {
        // Only stored here; init hands it to the detector, so it must be set before init.
        this.swipeListener = swipeListener;
    }

    /**
     * Set cell size: width and height.
     *
     * @param width  cell width
     * @param height cell height
     */
    public void setCellSize(final float width, final float height) {
        isCellSizeSetForced = true;

        innerSetCellSize(width, height);
    }

    public float getCellWidth() {
        return cellWidth;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    /**
     * Set cell size automatically. Like a MATCH_PARENT size.
     */
    public void setAutoCellSize() {
        isCellSizeSetForced = false;

        resizeCellAutomaticaly();
    }

    public void setItemPadding(float padding) {
        if (Math.abs(this.padding - padding) > EPS) {
            this.padding = padding;

            resizeCellAutomaticaly();
        }
    }

    @Override
    public void init() {
        super.init();

        // The detector is created here, so onTouchEvent needs init to have run.
        swipeDetector = new TouchpadSwipeDetector();
        swipeDetector.setSwipeListener(swipeListener);
        resizeCellAutomaticaly();
    }

    @Override
    public void onUpdate(final long timeMs) {
        super.onUpdate(timeMs);

        if (adapter != null) {
            // Both pools are recreated at the current cell size with one control per slot each, so
            // 2 × columns × rows controls exist, all at alpha 0.
            if (datasetInvalidated) {
                datasetInvalidated = false;
                if (items != null) {
                    for (final T item : items) {
                        adapter.removeControl(item);
                        removeControl(item);
                    }
                }

                if (oldItems != null) {
                    for (final T item : oldItems) {
                        adapter.removeControl(item);
                        removeControl(item);
                    }
                }

                final int columns = adapter.getColumns();
                final int rows = adapter.getRows();
                final int visibleItems = columns * rows;

                items = new ArrayList<>();
                oldItems = new ArrayList<>();

                for (int i = 0; i < visibleItems; i++) {
                    T control = adapter.createControl(cellWidth, cellHeight);
                    control.setAlpha(0);
                    items.add(control);
                    addControl(control);

                    control = adapter.createControl(cellWidth, cellHeight);
                    control.setAlpha(0);
                    addControl(control);
                    oldItems.add(control);
                }

                // An empty adapter skips the layout pass.
                datasetChanged = adapter.getCount() > 0;
            }

            if (datasetChanged) {
                final float w = cellWidth + padding;
                final float h = cellHeight + padding;
                final int columns = adapter.getColumns();
                final int rows = adapter.getRows();
                // Slots are centred. With width 10, 3 columns, cellWidth 2.5 and padding 0.5, w is
                // 3, sx is (10 - 9) / 2 = 0.5, and column 1's centre x is 0.5 + 1.5 × 3 = 5.
                final float sx = (getWidth() - columns * w) / 2;
                final float sy = (getHeight() - rows * h) / 2;

                datasetChanged = false;

                int i = 0;
                for (final T item : items) {
                    // Only controls shown by the previous change get hideControl, at their slot
                    // centre and with the current direction.
                    if (item.containsTag(TAG_VISIBLE)) {
                        final int row = i / columns;
                        final int column = i % columns;
                        final float x = sx + (column + 0.5f) * w;
                        final float y = sy + (row + 0.5f) * h;

                        adapter.hideControl(item, i, x, y, scrollDirection);

                        item.removeTag(TAG_VISIBLE);
                    }
                    i++;
                }

                // The pool just hidden becomes oldItems, and the idle pool takes the new page.
                final ArrayList<T> swap = items;
                items = oldItems;
                oldItems = swap;

                i = 0;
                final int count = adapter.getCount();

                if (count > 0) {
                    for (final T item : items) {
                        // Slot i shows item mIndex + i, and binding gets both the absolute
                        // position and the slot.
                        if (mIndex + i < count) {
                            final int row = i / columns;
                            final int column = i % columns;
                            final float x = sx + (column + 0.5f) * w;
                            final float y = sy + (row + 0.5f) * h;

                            adapter.bindControl(item, (mIndex + i), i);
                            item.setX(x);
                            item.setY(y);
                            item.setAlpha(1f);

                            adapter.showControl(item, i, x, y, scrollDirection);

                            item.addTag(TAG_VISIBLE);

                            i++;
                        } else {
                            // Once items run out the pass ends, and the remaining controls of this
                            // pool are left untouched.
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo touchInfo, @Nullable final Control target) {
        HLog.d(TAG, touchInfo.toString());
        // A swipe that the detector consumes never reaches FrameLayout's handling.
        return swipeDetector.onTouchEvent(touchInfo,target)
                || super.onTouchEvent(touchInfo,target);
    }

    /**
     * Set adapter for menu.
     *
     * @param adapter menu adapter
     */
    public void setAdapter(final AbstractPageMenuAdapter<T> adapter) {
        if (this.adapter != adapter) {
            datasetInvalidated = true;
        }
        this.adapter = adapter;
    }

    /**
     * Index setter. This method will scroll menu to selected index.
     *
     * @param index index to set
     */
    public void setIndex(final int index) {
        if (mIndex != index) {
            // Moving to a smaller index scrolls -1; any other change scrolls +1.
            scrollDirection = index < mIndex ? -1 : 1;
            mIndex = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public Control getFocus() {
        // Without autoclick, the menu itself takes focus rather than a child.
        return getSceneManager().isAutoclickEnabled()? super.getFocus(): this;
    }

    /**
     * Notify menu about data change. Such event may lead to an animated scroll is appropriate data is set.
     */
    public void notifyDataSetChanged() {
        datasetChanged = true;
    }

    /**
     * Notify menu about data change. Such event may lead to an invalidation of the menu.
     */
    public void notifyDataSetInvalidated() {
        datasetInvalidated = true;
    }

    /**
     * Get current pages count.
     */
    public int getPagesCount(){
        final int pageItems = getVisibleItems();
        // Ceiling division: 10 items on 6-slot pages give (10 + 5) / 6 = 2 pages.
        return (adapter.getCount() + pageItems - 1) / pageItems;
    }

    /**
     * Get current page.
     */
    public int getPageIndex(){
        final int pageItems = getVisibleItems();
        // Rounds mIndex / pageItems up. With 6 slots, mIndex 0 gives 0, mIndex 1 to 6 give 1, and
        // mIndex 7 gives 2.
        return (mIndex + pageItems - 1) / pageItems;
    }

    /**
     * Get scrollable items count.
     *
     * @return scrollable items count
     */
    public int getVisibleItems() {
        // At least 1, so the page arithmetic never divides by zero; needs an adapter.
        return Math.max(1, adapter.getColumns() * adapter.getRows());
    }

    /**
     * Get index value.
     *
     * @return index value
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Resize cell size. Like a cells are MATCH_PARENT mode.
     */
    private void resizeCellAutomaticaly() {
        // Does nothing before an adapter is set, and setAdapter does not call it. Automatic sizing
        // therefore needs the adapter in place before init, setAutoCellSize or setItemPadding.
        if (!isCellSizeSetForced && adapter != null) {
            // Each cell takes an equal share less the padding: a height of 6 over 2 rows with
            // padding 0.5 gives 2.5.
            final float cellAutoHeight = getHeight() / adapter.getRows() - padding;
            final float cellAutoWidth = getWidth() / adapter.getColumns() - padding;

            innerSetCellSize(cellAutoWidth, cellAutoHeight);
        }
    }

    private void innerSetCellSize(final float width, final float height) {
        cellHeight = height;
        cellWidth = width;
        // A new size makes the existing controls stale, so both pools are rebuilt on the next
        // update.
        datasetInvalidated = true;
    }

    /**
     * Menu adapter. Used like an adapter in a listview generally.
     *
     * @param <T> adapterType
     */
    public interface AbstractPageMenuAdapter<T extends Control> {
        T createControl(float width, float height);
        /**
         * position is the adapter item index; slot is the grid slot, counted row by row from 0.
         */
        void bindControl(final T control, final int position, final int slot);
        /**
         * x and y are the slot centre, and direction is the current scrollDirection.
         */
        void showControl(final T control, final int slot, final float x, final float y, final int direction);
        void hideControl(final T control, final int slot, final float x, final float y, final int direction);
        void unbindControl(final T control);
        void removeControl(final T control);
        int getRows();
        int getColumns();
        int getCount();
    }
}
