/*
 * Lays out one control per adapter item on an arc in 3D. Items are spread at equal angles around
 * the centre, pushed back in z as they move sideways, rotated about Y by their angle and tilted
 * about X. An invalidation rebuilds the pool only when the adapter count differs from the pool
 * size, and then resizes the menu to fit. It then triggers a layout pass that binds each control
 * to its index and places it.
 */
package com.bravebex.common.controls.menus;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import java.util.ArrayList;

/**
 * ActionsMenuControl includes unscrollable items pack.
 */
public class ActionsMenuControl<T extends Control> extends FrameLayout {
    private float cellWidth = 2.5f;
    private float cellHeight = 2.5f;
    /**
     * Arc radius, and the angle in radians between neighbouring items.
     */
    private float radius = 15;
    private float angleShift = 0.3f;

    private ActionsMenuAdapter<T> adapter = null;

    private boolean datasetInvalidated = false;
    private boolean datasetChanged = false;

    private ArrayList<T> items = null;

    /**
     * Constructor.
     *
     * @param sceneManager    scene manager
     * @param resourcesManager resource manager
     * @param soundManager    sound manager
     */
    public ActionsMenuControl(final SceneManager sceneManager,
                              final ResourcesManager resourcesManager,
                              final SoundManager soundManager) {

        super(sceneManager,
                resourcesManager,
                soundManager);
    }

    public void setCellSize(final float width, final float height) {
        cellHeight = height;
        cellWidth = width;
        // Dropping the pool forces the next invalidation to recreate controls at the new size,
        // since an equal count would otherwise keep the old ones.
        clearItems();
        datasetInvalidated = true;
    }

    private void clearItems() {
        // Uses the current adapter, so switching adapters must clear the pool before replacing it.
        // Setting items to null makes the next invalidation rebuild.
        if (items != null) {
            for (final T item : items) {
                adapter.removeControl(item);
                removeControl(item);
            }
            items = null;
        }
    }

    @Override
    public void onUpdate(final long timeMs) {
        super.onUpdate(timeMs);
        if (adapter != null) {
            if (datasetInvalidated) {
                datasetInvalidated = false;
                final int count = adapter.getCount();

                // An unchanged count reuses the existing controls.
                if (items == null || items.size() != count) {
                    if (items != null) {
                        for (final T item : items) {
                            adapter.removeControl(item);
                            removeControl(item);
                        }
                    }

                    items = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        final T control = adapter.createControl(cellWidth, cellHeight);
                        addControl(control);
                        items.add(control);
                    }

                    // Menu width is one cell per item, and its height is one cell.
                    setSize(cellWidth * count, cellHeight);
                }

                datasetChanged = adapter.getCount()>0;
            }

            if (datasetChanged) {
                final float cx = getWidth()/2;
                final float y = getHeight() / 2;
                final int count = adapter.getCount();

                datasetChanged = false;

                int i = 0;
                if (count > 0) {
                    // Angles are symmetric about zero: 3 items with a shift of 0.3 get -0.3, 0 and
                    // 0.3.
                    float angle = - (angleShift * (count - 1)) / 2;

                    for (final T item : items) {
                        // With radius 15, an item at angle 0.3 sits about 4.43 right of centre and
                        // about 0.67 back in z (15 cos 0.3 - 15). The middle item sits at z 0.
                        final float x = cx + (float) (Math.sin(angle) * radius);
                        final float z = (float) (Math.cos(angle) * radius) - radius;

                        adapter.bindControl(item, i);

                        item.setPosition(x, y, z);
                        item.setPostRotateY(angle);
                        // Every item gets the same -π/10 tilt about X.
                        item.setPostRotateX(-Math.PI / 10);
                        item.setAlpha(1f);

                        angle += angleShift;
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Set adapter for menu.
     *
     * @param adapter menu adapter
     */
    public void setAdapter(final ActionsMenuAdapter<T> adapter) {
        if (this.adapter != adapter) {
            // Old controls are cleared with the old adapter before it is replaced.
            clearItems();
            datasetInvalidated = true;
        }
        this.adapter = adapter;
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
     * Menu adapter. Used like an adapter in a listview generally.
     *
     * @param <T> adapterType
     */
    public interface ActionsMenuAdapter<T extends Control> {
        T createControl(float width, float height);
        void bindControl(final T control, final int position);
        void removeControl(final T control);
        int getCount();
    }
}
