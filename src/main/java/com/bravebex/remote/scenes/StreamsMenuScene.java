/*
 * Shows the available streams of a video as a pop-up grid of quality labels, with the stream
 * currently in use highlighted. Call setStreams before the page is filled, because the adapter
 * reads the stored list and index directly. fillPage adds a title and an AbstractPageMenuControl
 * whose adapter creates, binds and animates one ViewControl per cell. Clicking a cell passes that
 * cell's list position to the listener and then dismisses the scene. A shared focus listener turns
 * focus into the cell's pressed state.
 */
package com.bravebex.remote.scenes;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.menus.AbstractPageMenuControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.MessageScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.remote.services.data.VideoItem;
import com.bravebex.video.R;

import java.util.List;

public class StreamsMenuScene extends MessageScene {
    /**
     * Stays null until setStreams; getCount and bindControl dereference it, so the grid cannot be
     * built before a list is supplied.
     */
    private List<VideoItem> streams = null;
    /**
     * Compared with each bound position to pick the highlighted background; it is not
     * range-checked, so a value outside the list simply highlights no cell.
     */
    private int selectedIndex;
    /**
     * Optional; selectStream skips the callback when it is null but still dismisses.
     */
    private OnStreamMenuListener listener = null;

    /**
     * One instance is attached to every cell in createControl, so all cells map focus onto the
     * view's pressed state the same way.
     */
    private final OnControlFocus focusListener = new OnControlFocus() {
        @Override
        public void onControlFocused(Control control) {
            if (control instanceof ViewControl) {
                ViewControl viewControl = (ViewControl) control;
                // The isPressed check means invalidateView is called only when the pressed state
                // really changes, not on every focus event.
                if (!viewControl.isPressed()) {
                    viewControl.setPressed(true);
                    viewControl.invalidateView();
                }
            }
        }
        @Override
        public void onControlUnfocused(Control control) {
            if (control instanceof ViewControl) {
                ViewControl viewControl = (ViewControl) control;
                if (viewControl.isPressed()) {
                    viewControl.setPressed(false);
                    viewControl.invalidateView();
                }
            }
        }
    };

    /**
     * Created once from the resources manager's context and reused to inflate every cell's layout.
     */
    private final LayoutInflater inflater;

    public StreamsMenuScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        inflater = LayoutInflater.from(resourcesManager.getContext());
    }

    /**
     * Keeps the list reference as given, with no copy; curStream becomes selectedIndex, so pass it
     * as a position in this same list.
     */
    public void setStreams(List<VideoItem> streams, int curStream) {
        this.selectedIndex = curStream;
        this.streams = streams;
    }

    @Override
    public void fillPage(final FrameLayout page) {
        super.fillPage(page);

        final float pageWidth = page.getWidth();
        final float pageHeight = page.getHeight();

        final float centerX = pageWidth / 2;
        final float centerY = pageHeight / 2;

        final TextboxControl titleControl = new TextboxControl();
        ControlsBuilder.setBaseProperties(titleControl, centerX, 0.5f, 0, 0.5f, 0, pageWidth, 1.5f);
        titleControl.setGravityCenter();
        titleControl.setTextColor(0xFFFFFFFF);
        titleControl.setBackgroundColor(Color.TRANSPARENT);
        titleControl.setText(getString(R.string.title_streams_menu));
        page.addControl(titleControl);

        final AbstractPageMenuControl appMenuControl = new AbstractPageMenuControl(getSceneManager(), getResourcesManager(), getSoundManager());
        // The height 2.4f * 4 is four rows of the 2.4-unit cell height set below, matching
        // getRows, for 9.6 units in all.
        ControlsBuilder.setBaseProperties(appMenuControl, centerX, 3f, 0f, 0.5f, 0, pageWidth, 2.4f * 4);
        // Divides the width, less 3 units, among three columns to match getColumns; for example, a
        // page 15 units wide gives cells (15 - 3) / 3 = 4 units wide.
        appMenuControl.setCellSize((pageWidth - 3f) / 3, 2.4f);
        appMenuControl.setItemPadding(0.5f);
        appMenuControl.setAdapter(createAdapter());

        page.addControl(appMenuControl);
    }

    /**
     * Builds the adapter the grid calls back into. It reads streams, selectedIndex, inflater and
     * focusListener from this scene, so changes to those fields show up the next time a cell is
     * bound.
     */
    private AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl> createAdapter() {
        return new AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl>() {

            @Override
            public int getCount() {
                // Each stream is one cell; with 3 columns and 4 rows the grid has 12 slots,
                // numbered 0 to 11 in the animation code.
                return streams.size();
            }

            @Override
            public ViewControl createControl(float width, float height) {
                // A new cell starts fully transparent and only becomes opaque when showControl
                // fades it in or its fallback sets alpha to 1.
                final ViewControl control = new ViewControl(getResourcesManager());
                control.setAlpha(0);
                control.setFixedSize(width, height);
                control.setPivot(0.5f, 0.5f);
                control.setView(inflater.inflate(R.layout.format_item, null));
                control.setOnFocusListener(focusListener);
                return control;
            }

            @Override
            public void removeControl(ViewControl control) {
            }

            @Override
            public void bindControl(ViewControl itemControl, final int position, final int slot) {
                final VideoItem streamItem = streams.get(position);
                TextView titleText = (TextView) itemControl.findViewById(R.id.title);
                titleText.setText(streamItem.getQuality());
                titleText.setBackgroundResource(selectedIndex == position
                        ? R.drawable.format_item_background_selected
                        : R.drawable.format_item_background);

                itemControl.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        selectStream(position);
                    }
                });
                // The label text and background changed inside the inflated view, so the control
                // is told to redraw before it is shown.
                itemControl.invalidateView();
                itemControl.setVisible(true);
            }

            @Override
            public void unbindControl(ViewControl control) {
                ((TextView) control.findViewById(R.id.title)).setText("");
                control.invalidateView();
                control.setVisible(false);
            }


            @Override
            public int getColumns() {
                return 3;
            }

            @Override
            public int getRows() {
                return 4;
            }

            @Override
            public void showControl(ViewControl control, final int slot, final float x, final float y, final int direction) {
                final int columns = getColumns();
                // Row and column set the stagger. For slot 7 with 3 columns, row is 2 and col
                // is 1, so the start delay is 250 + 100 + 25 = 375 ms.
                final int row = slot / columns;
                final int col = slot % columns;
                final ViewControl appItemControl = control;
                // The cell starts 3 units per direction step off its slot and slides into x while
                // fading in.
                final float fromX = x + direction * 3;
                appItemControl.setAlpha(0);
                appItemControl.setPosition(fromX, y, 0);
                // When startAnimation returns null, no animation runs, so the cell is put straight
                // into its final state: opaque at x.
                if (getParentProvider().startAnimation(new Animation() {
                    @Override
                    public int getLoops() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                    @Override
                    public long getStartDelay() {
                        return 250 + row * 50 + col * 25;
                    }

                    @Override
                    public void onStart(Entity entity) {
                        entity.setX(fromX);
                    }

                    @Override
                    public void onAnimate(Entity entity, float progress) {
                        entity.setAlpha(Utilities.interpolate(progress, 0f, 1f, 0f, 1f));
                        entity.setX(Utilities.interpolate(progress, 0f, 1f, fromX, x));
                    }

                    @Override
                    public void onStop(Entity entity) {}

                    @Override
                    public void onCancelled(Entity entity) {}
                }, appItemControl, "appitem_" + slot + "_" + hashCode(), null) == null) {
                    appItemControl.setAlpha(1);
                    appItemControl.setX(x);
                }
            }

            @Override
            public void hideControl(ViewControl control, final int slot, final float x, final float y, final int direction) {
                final int columns = getColumns();
                final int row = slot / columns;
                final int col = slot % columns;
                final ViewControl appItemControl = control;
                // The cell slides the opposite way to showControl, 3 units per direction step.
                final float toX = x + direction * -3;
                if (getParentProvider().startAnimation(new Animation() {
                    @Override
                    public int getLoops() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                    @Override
                    public long getStartDelay() {
                        return row * 50 + col * 25;
                    }

                    @Override
                    public void onStart(Entity entity) {
                        entity.setX(x);
                        entity.setAlpha(1);
                    }

                    @Override
                    public void onAnimate(Entity entity, float progress) {
                        entity.setAlpha(Utilities.interpolate(progress, 0f, 1f, 1f, 0f));
                        entity.setX(Utilities.interpolate(progress, 0f, 1f, x, toX));
                    }

                    @Override
                    public void onStop(Entity entity) {
                        // Unbinding waits until the fade-out is over, so the label stays visible
                        // while the cell slides away. onCancelled does nothing, so a cancelled
                        // hide leaves the cell bound.
                        unbindControl((ViewControl) entity);
                    }

                    @Override
                    public void onCancelled(Entity entity) {}
                }, appItemControl, "appitem_" + slot + "_" + hashCode(), null) == null) {
                    // Without an animation the cell jumps to its hidden end state (transparent at
                    // toX) and is unbound straight away.
                    appItemControl.setAlpha(0);
                    appItemControl.setX(toX);
                    unbindControl(appItemControl);
                }
            }
        };
    }

    /**
     * The listener is told first, with the clicked position in the list from setStreams, and then
     * the scene dismisses itself.
     */
    private void selectStream(int index) {
        if (listener != null) {
            listener.onStreamSelected(index);
        }
        dismiss();
    }

    public interface OnStreamMenuListener {
        void onStreamSelected(int index);
    }

    public void setListener(OnStreamMenuListener listener) {
        this.listener = listener;
    }
}
