/*
 * Shows a translucent popup list of view-lock modes and reports the one picked. update() rebuilds
 * the items for the given menu mode, sizes the panel to one CELL_HEIGHT per item, hands the list
 * and the active mode to the LockMenuAdapter, and leaves the panel transparent. show() fades the
 * panel in and, after 3 seconds, sets itemFocused, which lets a focus loss on the background hide
 * it. Clicking an item hides the panel and passes the mode to modeListener. Both listeners must be
 * set before use, since they are called without null checks.
 */
package com.bravebex.remote.fragments;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.menus.AbstractPageMenuControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.adapters.LockMenuAdapter;
import com.bravebex.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockModeFragment extends FrameLayout {

    public enum LockMode {
        THEATER_MODE,
        HUD_MODE,
        LOCK_MODE,
        NORMAL_MODE
    }

    /**
     * The three sphere modes share one short list, while REGULAR gets the full list.
     */
    public enum MenuMode {
        VIDEO_360,
        VIDEO_180,
        VIDEO_270,
        REGULAR
    }

    /**
     * Height of one row. The panel's total height is this times the item count.
     */
    public static final float CELL_HEIGHT = 1f;

    private static final String TAG = LockModeFragment.class.getSimpleName();

    private onLockModeListener modeListener;
    private OnControlFocus focusListener;
    /**
     * Written from the timer thread and read on focus events, hence volatile. While it is false, a
     * focus loss on the background does not hide the panel.
     */
    private volatile boolean itemFocused = false;

    /**
     * Each show() cancels the previous Timer and starts a new one on its own thread. hide()
     * cancels it and drops it.
     */
    private Timer hideTimer;
    private RectangleControl background;
    private AbstractPageMenuControl<LockMenuAdapter.LockItemHolder> menu;
    private LockMenuAdapter menuAdapter;

    private boolean hudAvailable = true;
    private List<LockModeItem> items = new ArrayList<>();

    public LockModeFragment(SceneManager sceneManager, ResourcesManager resourceManager, SoundManager soundManager) {
        super(sceneManager, resourceManager, soundManager);

    }

    public void setModeListener(onLockModeListener listener) {
        modeListener = listener;
    }

    public void setFocusListener(OnControlFocus focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void init() {
        super.init();

        background = new RectangleControl();
        ControlsBuilder.setBaseProperties(                          background,
                0.0f,
                0.0f,
                0.1f,
                0.0f,
                0.0f,
                getWidth(),
                getHeight());
        background.setColor(0.12f, 0.12f, 0.12f);
        background.setAlpha(0.7f);
        background.setDisableWhenTransparent(true);
        background.setAutoClick(false);
        // Gaining focus on a focusable control marks the panel as in use. After that, losing focus
        // hides the panel and forwards the loss.
        background.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                if (control.isFocusable()) {
                    itemFocused = true;
                    focusListener.onControlFocused(control);
                }
            }

            @Override
            public void onControlUnfocused(Control control) {
                if (control.isFocusable() && itemFocused) {
                    hide();
                    focusListener.onControlUnfocused(control);
                }
            }
        });
        addControl(background);

        menu = new AbstractPageMenuControl<>(    getSceneManager(),
                getResourcesManager(),
                getSoundManager());
        menu.setSize(getWidth(), getHeight());
        menu.setCellSize(getWidth(), CELL_HEIGHT);
        menu.setItemPadding(0f);
        menuAdapter = new LockMenuAdapter(  getSceneManager(),
                getResourcesManager(),
                getSoundManager(),
                new LockMenuAdapter.OnLockItemClickListener() {
                    @Override
                    public void onClick(LockMode mode, int position) {
                        HLog.d(TAG, "On mode click");
                        hide();
                        modeListener.onChangeLockMode(mode);
                    }
                });
        menu.setAdapter(menuAdapter);
        addControl(menu);
    }

    /**
     * REGULAR with HUD available gives four rows and so a height of 4. A sphere mode without HUD
     * gives a single NORMAL row. An unlisted menu mode keeps the previous items.
     */
    public void update(MenuMode menuMode, LockMode activeLockMode) {
        switch (menuMode) {
            case VIDEO_270:
            case VIDEO_180:
            case VIDEO_360: {
                items.clear();
                if (hudAvailable) {
                    items.add(new LockModeItem(LockMode.HUD_MODE,
                            getResourcesManager().getString(R.string.video_hud_mode),
                            "hud_icon_active",
                            "hud_icon_hover",
                            "hud_icon_normal"));
                }
                items.add(new LockModeItem(LockMode.NORMAL_MODE,
                        getResourcesManager().getString(R.string.video_normal_mode),
                        "show_icon_active",
                        "show_icon_normal_hover",
                        "show_icon_normal"));
                break;
            }
            case REGULAR: {
                items.clear();
                items.add(new LockModeItem(LockMode.THEATER_MODE,
                        getResourcesManager().getString(R.string.video_theater_mode),
                        "theater_icon_active",
                        "theater_icon_hover",
                        "theater_icon_normal"));
                if (hudAvailable) {
                    items.add(new LockModeItem(LockMode.HUD_MODE,
                            getResourcesManager().getString(R.string.video_hud_mode),
                            "hud_icon_active",
                            "hud_icon_hover",
                            "hud_icon_normal"));
                }
                items.add(new LockModeItem(LockMode.LOCK_MODE,
                        getResourcesManager().getString(R.string.video_lock_mode),
                        "lock_icon_active",
                        "lock_icon_hover",
                        "lock_icon_normal"));
                items.add(new LockModeItem(LockMode.NORMAL_MODE,
                        getResourcesManager().getString(R.string.video_normal_mode),
                        "show_icon_active",
                        "show_icon_normal_hover",
                        "show_icon_normal"));
                break;
            }
            default:
                break;
        }

        setHeight(items.size() * CELL_HEIGHT);

        if (background != null) {
            background.setSize(getWidth(), getHeight());
            background.updateSize();
        }

        if (menu != null) {
            menu.setSize(getWidth(), getHeight());
        }

        if (menuAdapter!= null) {
            menuAdapter.update(items, activeLockMode);
        }

        if (menu!= null) {
            menu.notifyDataSetChanged();
            menu.setCellSize(getWidth(), CELL_HEIGHT);
        }

        // Leaves the panel invisible until show() is called.
        setAlpha(0f);
    }

    /**
     * Clearing itemFocused means a focus loss within the first 3 seconds does not close the panel,
     * unless some control gained focus first.
     */
    public void show() {
        setTargetAlpha(1f);
        itemFocused = false;
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                itemFocused = true;
            }
        }, 3000);
    }

    /**
     * Passes this panel itself to focusListener, so that listener must be set even when hiding
     * after a click.
     */
    public void hide() {
        setTargetAlpha(0f);
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        focusListener.onControlUnfocused(this);
    }

    /**
     * Takes effect at the next update().
     */
    public void setHUDAvailable(boolean HUDAvailable) {
        hudAvailable = HUDAvailable;
    }

    /**
     * Only re-marks the active mode on the current items, without rebuilding the list.
     */
    public void setActive(LockMode mode) {
        if (menuAdapter != null) {
            menuAdapter.update(items, mode);
        }
    }

    /**
     * One menu row: its mode, display title, and sprite names for the active, hover and normal
     * states.
     */
    public class LockModeItem {
        public LockMode mode;
        public String title;
        public String spriteActive;
        public String spriteHover;
        public String spriteNormal;

        public LockModeItem(LockMode lockMode, String title, String spriteActive, String spriteHover, String spriteNormal) {
            this.mode = lockMode;
            this.title = title;
            this.spriteActive = spriteActive;
            this.spriteHover = spriteHover;
            this.spriteNormal = spriteNormal;
        }
    }

    /**
     * Called with the clicked mode after the panel has started hiding.
     */
    public interface onLockModeListener {
        void onChangeLockMode(LockMode mode);
    }
}
