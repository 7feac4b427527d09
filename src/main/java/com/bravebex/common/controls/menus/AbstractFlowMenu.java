/*
 * Lays out variable-width controls left to right in rows, wrapping when the next control would
 * pass the menu's width, with optional delimiters between neighbours. In onUpdate an invalidation
 * tears down and rebuilds the control pools, then forces a layout pass. A data change only rebinds
 * and repositions controls, starting from index. Each layout pass records how many items filled
 * the first and last rows, and nextRow and prevRow use these as their step sizes.
 */
package com.bravebex.common.controls.menus;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import java.util.ArrayList;

public class AbstractFlowMenu<T extends Control> extends FrameLayout {
    /**
     * Setting these raises no flag, so new values take effect only at the next invalidation or
     * data change.
     */
    private float cellPadding = 0.1f;
    private float cellHeight = 1f;
    private float minItemWidth = 1f;

    private boolean datasetInvalidated = true;
    private boolean datasetChanged = true;
    private boolean withDelimiters = false;

    private int index = 0;
    /**
     * The layout pass writes these only when a row wraps; otherwise they keep their earlier
     * values.
     */
    private int firstRowItemsCount = 0;
    private int lastRowItemsCount = 0;

    private IMenuAdapterWithVariableLengthItems<T> adapter = null;
    private ArrayList<T> controlItems = null;
    private ArrayList<Control> delimiters = null;
    private RectangleControl background = null;

    public AbstractFlowMenu(
            final SceneManager sceneManager,
            final ResourcesManager resourcesManager,
            final SoundManager soundManager
    ) {
        super(sceneManager,
                resourcesManager,
                soundManager);
    }

    public void setCellPadding(final float padding) {
        cellPadding = padding;
    }

    public float getMinItemWidth() {
        return minItemWidth;
    }

    public void setAdapter(final IMenuAdapterWithVariableLengthItems<T> adapter) {
        // Only a different instance forces a rebuild; content changes need
        // notifyDataSetInvalidated or notifyDataSetChanged.
        if (this.adapter != adapter) {
            datasetInvalidated = true;
        }
        this.adapter = adapter;
    }

    public void setIndex(final int index) {
        if (this.index != index) {
            this.index = index;
            notifyDataSetChanged();
        }
    }

    public int getIndex() {
        return index;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(final float cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setWithDelimiters(final boolean withDelimiters) {
        this.withDelimiters = withDelimiters;
    }

    public void notifyDataSetChanged() {
        datasetChanged = true;
    }

    public void notifyDataSetInvalidated() {
        datasetInvalidated = true;
    }

    public void nextRow() {
        // Steps forward by the item count of the top row at the last layout, but only if the new
        // index stays below the adapter count; needs an adapter.
        if (index + firstRowItemsCount < adapter.getCount()) {
            index += firstRowItemsCount;
            datasetChanged = true;
        }
    }

    public void prevRow() {
        // Steps back by the item count of the last filled row, and never below zero.
        if (index - lastRowItemsCount >= 0) {
            index -= lastRowItemsCount;
            datasetChanged = true;
        }
    }

    @Override
    public void onUpdate(final long timeMs) {
        super.onUpdate(timeMs);
        if (adapter != null) {
            if (datasetInvalidated) {
                datasetInvalidated = false;

                // Old controls are unbound and returned to the adapter before being detached.
                if (controlItems != null) {
                    for (final T item : controlItems) {
                        adapter.unbindControl(item);
                        adapter.removeControl(item);
                        removeControl(item);
                    }
                }

                controlItems = new ArrayList<>();
                final int rowsCount = adapter.getRows();
                // Sizes the pool for items at their narrowest. Width 10, minItemWidth 1 and
                // padding 0.1 give (int)(10 / 1.2) = 8 per row, so 2 rows give 16 controls.
                final int maxVisibleControlsCount = rowsCount * (int)(getWidth() / (minItemWidth + 2f * cellPadding));

                for (int i = 0; i < maxVisibleControlsCount; i++) {
                    // Controls are sized to the cell height less padding on both sides and stay
                    // hidden until a layout pass places them.
                    final T control = adapter.createControl(cellHeight - 2f * cellPadding);
                    control.setVisible(false);
                    controlItems.add(control);
                    addControl(control);
                }

                if (withDelimiters) {
                    if (delimiters != null) {
                        for (final Control control : delimiters) {
                            removeControl(control);
                        }
                    }

                    delimiters = new ArrayList<>();
                    for (int i = 0; i < maxVisibleControlsCount; i++) {
                        final Control delimiter = adapter.createDelimiter();
                        delimiter.setVisible(false);
                        delimiters.add(delimiter);
                        addControl(delimiter);
                    }
                }

                datasetChanged = true;
            }

            if (datasetChanged) {
                datasetChanged = false;
                // Hiding and unbinding everything first keeps slots that a shorter layout leaves
                // unused invisible.
                for (final T item : controlItems) {
                    item.setVisible(false);
                    adapter.unbindControl(item);
                }

                if (delimiters != null) {
                    for (final Control delimiter : delimiters) {
                        delimiter.setVisible(false);
                    }
                }

                final int rowsCount = adapter.getRows();
                int currentRow = 0;
                int endRowIndex = 0;
                int currentItem = index;
                final int itemsCount = adapter.getCount();

                float currentXCoord = cellPadding;
                int i = 0;
                for (; i < controlItems.size() && currentItem < itemsCount; i++, currentItem++) {
                    final T currentControl = controlItems.get(i);
                    // Binding comes before the width test, since a control's width is known only
                    // once the adapter fills it.
                    adapter.bindControl(currentControl, currentItem);

                    if (currentControl.getWidth() + currentXCoord + cellPadding > getWidth()) {
                        if (currentRow == 0) {
                            firstRowItemsCount = i;
                        }

                        // The first wrap closes row 0 after i items. Each wrap then stores the
                        // size of the row just closed, as this slot minus the previous wrap's
                        // slot.
                        lastRowItemsCount = i - endRowIndex;
                        endRowIndex = i;

                        currentXCoord = cellPadding;
                        currentRow++;

                        // Past the last row the loop stops, leaving the overflowing control bound
                        // but hidden until the next pass.
                        if (currentRow >= rowsCount) {
                            break;
                        }

                        // A row must not end with a delimiter, so the previous control's delimiter
                        // is hidden again.
                        if (withDelimiters && delimiters != null && i > 0) {
                            final Control delimiter = delimiters.get(i - 1);
                            if (delimiter != null) {
                                delimiter.setVisible(false);
                            }
                        }
                    }

                    final float curretnYCoord = currentRow * (cellHeight + 2f * cellPadding);

                    currentControl.setX(currentXCoord);
                    currentControl.setY(curretnYCoord);
                    currentControl.setVisible(true);
                    currentXCoord += currentControl.getWidth() + cellPadding;

                    // force pixel-perfect alignment
                    final float alignmentShift = (float) (Math.ceil(currentXCoord) - currentXCoord);
                    // Rounds the cursor up to a whole unit and moves the control by half the
                    // shift. A cursor of 3.4 gives a shift of 0.6, so the control moves by +0.3
                    // and the cursor becomes 4.0.
                    currentControl.setX(currentControl.getX() + alignmentShift / 2f);
                    currentXCoord += alignmentShift;

                    if (withDelimiters && delimiters != null) {
                        final Control delimiter = delimiters.get(i);
                        if (delimiter != null) {
                            // Delimiter i follows control i and shares its y, z and pivot; its
                            // width advances the cursor.
                            delimiter.setPosition(currentXCoord, curretnYCoord, currentControl.getZ());
                            delimiter.setPivot(currentControl.getPivotX(), currentControl.getPivotY());
                            delimiter.setVisible(true);
                            currentXCoord += delimiter.getWidth();
                        }
                    }

                    currentXCoord += cellPadding;
                }

                // i - 1 is the last placed control whether the loop broke or ran out of items, so
                // this hides the trailing delimiter of the last row.
                if (i > 0 && withDelimiters && delimiters != null) {
                    final Control delimiter = delimiters.get(i - 1);
                    delimiter.setVisible(false);
                }
            }
        }
    }

    /**
     * createDelimiter is called only when delimiters are enabled; getRows bounds both the pool
     * size and the number of rows laid out.
     */
    public interface IMenuAdapterWithVariableLengthItems<T extends Control> {
        T createControl(float height);
        Control createDelimiter();
        void bindControl(final T control, final int position);
        void unbindControl(final T control);
        void removeControl(final T control);
        int getCount();
        int getRows();
    }
}
