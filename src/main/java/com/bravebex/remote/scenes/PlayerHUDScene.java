/*
 * Shows a remote video in a player panel with a title, a play, mute and lock menu, and two columns
 * of buttons. It can switch to a hidden mode, where the panel shrinks into a chosen corner and a
 * camera preview becomes visible. onCreate builds the controls and starts playback from stream
 * URLs fetched for the video description, so setVideoDescription must be called first. onStart
 * then opens the camera, which needs the display control that onCreate made, and onUpdate pulls
 * counted preview frames into its texture. Clicks, the lock item and fixRotate change the hidden
 * flag, and each change goes through updateLayout, which sets visibility, position, rotation and
 * scale together.
 */
package com.bravebex.remote.scenes;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.animation.Interpolator;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlSelect;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.GroupMenu;
import com.bravebex.common.controls.menus.GroupMenuAdapter;
import com.bravebex.common.events.ActivityStatusEvent;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.controls.PlayerExoControl;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.remote.services.data.YoutubeUrlHandler;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

public class PlayerHUDScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter {
    /**
     * Height of the camera display in scene units; initCamera derives its width from the preview
     * aspect ratio.
     */
    private final float panelSize = 50;
    protected EventBus mEventBus;
    private PanelParentProvider parentProvider;
    /**
     * Static, so one open camera is shared by all instances of this scene; onStart opens it and
     * onStop releases and clears it.
     */
    private static android.hardware.Camera camera = null;
    private PlayerExoControl playerControl;
    private TextboxControl titleText;
    private ImageControl menuBar;
    private ImageControl separatorLine;
    private GroupMenu menu;
    private RemoteVideoItemDescription videoDescription;
    private String title;
    private boolean hidden;
    private boolean muted;
    /**
     * When set, onUpdate refreshes the menu selection once and clears the flag.
     */
    private boolean menuNeedsUpdate;
    private int mode;
    private SurfaceTexture previewTexture;
    private PlayerDisplayControl displayControl;
    /**
     * Number of preview frames reported since the last onUpdate; any value above zero makes
     * onUpdate update the texture, after which the count goes back to zero.
     */
    private int pendingFrames;
    /**
     * Set in onStart when initCamera fails; onUpdate then leaves the preview texture alone.
     */
    private boolean cameraUnavailable;

    /**
     * Corner choices in the order left-top, right-top, right-bottom, left-bottom, matching the
     * icons set in onCreate and the corner mapping in updateLayout.
     */
    private ButtonControl[] ringButtons;
    private ButtonControl[] sizeButtons;
    /**
     * Player scale per size button, indexed by selectedSize and applied only in hidden mode.
     */
    private float[] scales;
    private int selectedRing;
    private int selectedSize;

    /**
     * Menu icons per group: group 0 play and pause, group 1 volume on and off, group 2 lock. The
     * group index is the one decoded in selected(), and the position inside a group is the item
     * that updateMenuSelection marks.
     */
    private final int[][] iconResources = {
            {
                    R.drawable.play_icon,
                    R.drawable.pause_icon,
            },
            {
                    R.drawable.volume_icon,
                    R.drawable.volume_icon_disabled,
            },
            {
                    R.drawable.lockscreen_icon,
            },
    };

    public PlayerHUDScene(
            final SceneManager sceneManager,
            final ResourcesManager resourcesManager,
            final SoundManager soundManager
    ) {
        super(sceneManager, resourcesManager, soundManager);

        mEventBus = EventBus.getDefault();
        parentProvider = new PanelParentProvider();

        playerControl = null;
        titleText = null;
        menuBar = null;
        separatorLine = null;
        menu = null;
        title = null;
        hidden = false;
        muted = false;
        menuNeedsUpdate = false;
        mode = 0;
        displayControl = null;
        pendingFrames = 0;
        cameraUnavailable = false;
        ringButtons = new ButtonControl[4];
        sizeButtons = new ButtonControl[4];
        scales = new float[]{0.4f, 0.55f, 0.7f, 0.8f};
        // The defaults pick the left-top corner and the last size, scale 0.8.
        selectedRing = 0;
        selectedSize = 3;
    }

    /**
     * Opens the shared camera if it is not open yet, sizes the display control to the preview
     * aspect ratio and starts streaming preview frames into its surface texture. Returns false
     * only when opening or configuring throws; a partly opened camera is then released and cleared
     * so a later call can retry. If the camera is already open, it returns true at once.
     */
    protected boolean initCamera() {
        boolean result = true;
        if(camera == null) {
            try {
                camera = android.hardware.Camera.open();
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                // For a 1280x720 preview the ratio is about 1.78, so the display becomes about
                // 88.9 by 50.
                float ratio = ((float)previewSize.width) / previewSize.height;
                displayControl.setSize(ratio * panelSize, panelSize);
                displayControl.invalidateSize();
                // Kept hidden here; updateLayout shows it only while the HUD is hidden.
                displayControl.setVisible(false);
                previewTexture = displayControl.getSurfaceTexture();
                previewTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                        // Only counts frames; the texture itself is updated in onUpdate.
                        pendingFrames++;
                    }
                });
                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException exception) {
                    // A failure to attach the texture is only logged, and the preview is still
                    // started.
                    HLog.e("Setting preview texture", exception.getMessage());
                }
                camera.startPreview();
                pendingFrames = 0;
                HLog.d("fftf", "initCamera success: " + camera);
            } catch (Exception ex) {
                HLog.e("CAMERA", ex.toString());
                ex.printStackTrace();
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any control exists, so only the scene ranges, position and actions take
        // effect; the null checks in updateLayout, and the first null slot in each button array,
        // skip everything else.
        updateLayout();

        menuBar = new ImageControl();
        menuBar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        menuBar.setSize(30.0f, 0.08f);
        menuBar.setPivot(0.5f, 0.5f);
        menuBar.setPosition(0, -8.0f, 0);
        menuBar.setSortIndex(-20);
        addControl(menuBar);

        titleText = new TextboxControl();
        titleText.setSize(30, 1.5f);
        titleText.setGravityCenter();
        titleText.setTextColor(-1);
        titleText.setBackgroundColor(0);
        titleText.setSortIndex(-10);
        titleText.setPivot(0.5f, 0.5f);
        titleText.setPosition(0, -9.0f, 0);
        // A title set before onCreate is applied here; later titles go through setTitle.
        if(!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        addControl(titleText);

        playerControl = new PlayerExoControl(getSceneManager(), getResourcesManager(), getSoundManager());
        playerControl.setPosition(0, 0.0f, 2);
        playerControl.setSize(0, 11.5f);
        playerControl.setMode(mode);
        playerControl.setGlowingVisible(getResourcesManager().getProperty("PREFERENCE_SCREEN_GLOWING", false));
        addControl(playerControl);
        playerControl.setVideoType(0);
        playerControl.setMode(0);

        YoutubeUrlHandler.StreamsUrls streamsUrls;
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Requests streams no wider than half the longer screen side, e.g. 1280 for a
            // 2560x1440 display. videoDescription is read without a null check, so it must be set
            // before onCreate.
            int maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
            streamsUrls = YoutubeUrlHandler.fetchStreamUrl(maxWidth, videoDescription.getId());
        } catch (IOException e) {
            e.printStackTrace();
            // On a fetch error nothing is played, but the rest of the scene is still built.
            streamsUrls = null;
        }

        if (streamsUrls != null) {
            playerControl.playUrl(streamsUrls.videoStream, streamsUrls.audioStream);
        }

        // Finds the clicked button by identity; clicks on the already selected corner or on
        // unknown controls are ignored. Only the button states are refreshed here; the new corner
        // is used the next time updateLayout runs in hidden mode.
        OnControlClick ringListener  = new OnControlClick() {
            @Override
            public void click(Control control) {
                int index = -1;
                for(int i = 0; i < ringButtons.length; i++) {
                    if(ringButtons[i] == control) {
                        index = i;
                        break;
                    }
                }
                if(index >= 0 && selectedRing != index) {
                    selectedRing = index;
                    updateRingButtons();
                }
            }
        };

        ringButtons[0] = new ButtonControl();
        ringButtons[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_top), null);
        ringButtons[0].setPreRotation(0, -0.8);
        ringButtons[0].setPivot(0.5f, 0.5f);
        ringButtons[0].setSize(3, 3);
        ringButtons[0].setPosition(0, -6, 1.0f);
        ringButtons[0].setFocusedScale(1.1f);
        ringButtons[0].setOnClickListener(ringListener);
        addControl(ringButtons[0]);

        // The four buttons of each column sit at y = -6, -3, 0 and 3.
        float y = -6f;
        y += 3.0f;
        ringButtons[1] = new ButtonControl();
        ringButtons[1].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_top), null);
        ringButtons[1].setPreRotation(0, -0.8);
        ringButtons[1].setPivot(0.5f, 0.5f);
        ringButtons[1].setSize(3, 3);
        ringButtons[1].setPosition(0, y, 1.0f);
        ringButtons[1].setFocusedScale(1.1f);
        ringButtons[1].setOnClickListener(ringListener);
        addControl(ringButtons[1]);

        y += 3.0f;
        ringButtons[2] = new ButtonControl();
        ringButtons[2].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_bottom), null);
        ringButtons[2].setPivot(0.5f, 0.5f);
        ringButtons[2].setPreRotation(0, -0.8);
        ringButtons[2].setSize(3, 3);
        ringButtons[2].setFocusedScale(1.1f);
        ringButtons[2].setPosition(0, y, 1.0f);
        ringButtons[2].setOnClickListener(ringListener);
        addControl(ringButtons[2]);

        ringButtons[3] = new ButtonControl();
        ringButtons[3].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_bottom), null);
        ringButtons[3].setPivot(0.5f, 0.5f);
        ringButtons[3].setSize(3, 3);
        ringButtons[3].setPreRotation(0, -0.8);
        ringButtons[3].setFocusedScale(1.1f);
        ringButtons[3].setPosition(0, y + 3, 1.0f);
        ringButtons[3].setOnClickListener(ringListener);
        addControl(ringButtons[3]);
        updateRingButtons();

        // Same selection logic as the corner column, over sizeButtons and selectedSize.
        OnControlClick sizeListener  = new OnControlClick() {
            @Override
            public void click(Control control) {
                int index = -1;
                for(int i = 0; i < sizeButtons.length; i++) {
                    if(sizeButtons[i] == control) {
                        index = i;
                        break;
                    }
                }
                if(index >= 0 && selectedSize != index) {
                    selectedSize = index;
                    updateSizeButtons();
                }
            }
        };

        sizeButtons[0] = new ButtonControl();
        sizeButtons[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_0), null);
        // Same size, pivot and y steps as the corner buttons; only the sign of the pre-rotation is
        // reversed.
        sizeButtons[0].setPreRotation(0, 0.8);
        sizeButtons[0].setPivot(0.5f, 0.5f);
        sizeButtons[0].setSize(3, 3);
        sizeButtons[0].setPosition(0, -6, 1.0f);
        sizeButtons[0].setFocusedScale(1.1f);
        sizeButtons[0].setOnClickListener(sizeListener);
        addControl(sizeButtons[0]);

        y = -6f;
        y += 3.0f;
        sizeButtons[1] = new ButtonControl();
        sizeButtons[1].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_1), null);
        sizeButtons[1].setPreRotation(0, 0.8);
        sizeButtons[1].setPivot(0.5f, 0.5f);
        sizeButtons[1].setSize(3, 3);
        sizeButtons[1].setPosition(0, y, 1.0f);
        sizeButtons[1].setFocusedScale(1.1f);
        sizeButtons[1].setOnClickListener(sizeListener);
        addControl(sizeButtons[1]);

        y += 3.0f;
        sizeButtons[2] = new ButtonControl();
        sizeButtons[2].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_2), null);
        sizeButtons[2].setPivot(0.5f, 0.5f);
        sizeButtons[2].setPreRotation(0, 0.8);
        sizeButtons[2].setSize(3, 3);
        sizeButtons[2].setFocusedScale(1.1f);
        sizeButtons[2].setPosition(0, y, 1.0f);
        sizeButtons[2].setOnClickListener(sizeListener);
        addControl(sizeButtons[2]);

        sizeButtons[3] = new ButtonControl();
        sizeButtons[3].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_3), null);
        sizeButtons[3].setPivot(0.5f, 0.5f);
        sizeButtons[3].setSize(3, 3);
        sizeButtons[3].setPreRotation(0, 0.8);
        sizeButtons[3].setFocusedScale(1.1f);
        sizeButtons[3].setPosition(0, y + 3, 1.0f);
        sizeButtons[3].setOnClickListener(sizeListener);
        addControl(sizeButtons[3]);
        updateSizeButtons();

        separatorLine = new ImageControl();
        separatorLine.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.separator_line));
        separatorLine.setSize(10.0f, 0.06f);
        separatorLine.setPivot(0.5f, 0.5f);
        separatorLine.setPosition(0, 8.5f, 0);
        separatorLine.setSortIndex(-20);
        addControl(separatorLine);

        menu = new GroupMenu.Builder(sceneManager, resourcesManager, soundManager)
                .build();
        menu.setPosition(0, 9.0f, 0);
        menu.setPivot(0.5f, 0.0f);
        menu.setAdapter(this);
        menu.setSelectListener(this);
        addControl(menu);
        // Reads both menu and playerControl, so it must run after both exist.
        updateMenuSelection();

        // Created last, so initCamera in onStart can size it; its square size is replaced by the
        // preview ratio once the camera opens.
        displayControl = new PlayerDisplayControl();
        displayControl.setPosition(0, 0, 11);
        displayControl.setSortIndex(-100);
        displayControl.setSize(panelSize, panelSize);
        displayControl.setPivot(0.5f, 0.5f);
        addControl(displayControl);
        // Parented to the panel provider, whose pre-rotation fixRotate updates on every call.
        displayControl.setParent(parentProvider);
    }

    /**
     * Shows the buttons only outside hidden mode and marks the selected one as not clickable,
     * alpha 0.8 and no growth on focus; the others grow to 1.1 on focus. The loop stops at the
     * first null slot, so calls before the buttons exist do nothing.
     */
    private void updateRingButtons() {
        if(ringButtons != null) {
            int length = ringButtons.length;
            for(int i = 0; i < length && ringButtons[i] != null; i++) {
                ringButtons[i].setVisible(!hidden);
                ringButtons[i].setFocusedScale(i == selectedRing ? 1.0f : 1.1f);
                ringButtons[i].setClickable(i != selectedRing);
                if(i == selectedRing) {
                    ringButtons[i].setAlpha(0.8f);
                } else {
                    ringButtons[i].setAlpha(1f);
                }
            }
        }
    }

    /**
     * Same rules as updateRingButtons, for the size column and selectedSize.
     */
    private void updateSizeButtons() {
        if(sizeButtons != null) {
            int length = sizeButtons.length;
            for(int i = 0; i < length && sizeButtons[i] != null; i++) {
                sizeButtons[i].setVisible(!hidden);
                sizeButtons[i].setFocusedScale(i == selectedSize ? 1.0f : 1.1f);
                sizeButtons[i].setClickable(i != selectedSize);
                if(i == selectedSize) {
                    sizeButtons[i].setAlpha(0.8f);
                } else {
                    sizeButtons[i].setAlpha(1f);
                }
            }
        }
    }

    @Override
    public void onUpdate(long timeDelta) {
        if(menuNeedsUpdate) {
            menuNeedsUpdate = false;
            updateMenuSelection();
        }
        // One updateTexImage call takes the newest frame, so it covers any number of pending
        // frames; the count is cleared even when the call throws.
        if (!cameraUnavailable) {
            try {
                if(pendingFrames > 0) {
                    previewTexture.updateTexImage();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            pendingFrames = 0;
        }
        super.onUpdate(timeDelta);
    }

    private void updateLayout() {
        // Hidden mode zeroes the scene ranges and places the player at the selected corner and
        // scale.
        if(hidden) {
            setRanges(0.0f, 0.0f, 0.0f);
            if(playerControl != null) {
                // Moves the scene by half the player height toward the selected corner. With
                // height 11.5, ring 0 gives x = -5.75, y = -5.75 and post-rotation (0.4, -0.4) radians.
                // Rings 0 and 3 are on the negative x side; rings 0 and 1 are on the negative y
                // side.
                float dist = playerControl.getHeight() * 0.5f;
                setX(selectedRing == 0 || selectedRing == 3 ? -dist : dist);
                setY(selectedRing == 0 || selectedRing == 1 ? -dist : dist);
                playerControl.setPostRotation(selectedRing == 0 || selectedRing == 1 ? 0.4 : -0.4, selectedRing == 0 || selectedRing == 3 ? -0.4 : 0.4);
                playerControl.setScale(scales[selectedSize]);
            }
        } else {
            if(playerControl != null) {
                playerControl.setPostRotation(0, 0);
                playerControl.setScale(1.0f);
            }
            setPosition(0, 0, 0);
            setRanges(PI2, 1.8479956f, PI2);
            setAxisX(0);
            setAxisZ(0);
        }
        // Actions, title, progress bar, menu bar, separator, menu and both button columns are
        // shown only when not hidden; the camera display follows the opposite rule.
        setActionsEnabled(!hidden);
        if(titleText != null) {
            titleText.setVisible(!hidden);
        }
        if(playerControl != null) {
            playerControl.setProgressVisible(!hidden);
        }
        if (menuBar != null) {
            menuBar.setVisible(!hidden);
        }
        if(separatorLine != null) {
            separatorLine.setVisible(!hidden);
        }
        if(displayControl != null) {
            displayControl.setVisible(hidden);
        }
        if(menu != null) {
            menu.setVisible(!hidden);
        }
        updateRingButtons();
        updateSizeButtons();
    }

    public void setTitle(final String title) {
        this.title = title;
        // Null or empty titles are stored but never pushed to the text box, so the previous text
        // stays.
        if(titleText != null && !TextUtils.isEmpty(this.title)) {
            titleText.setText(this.title);
        }
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // Only clicks the base scene did not handle toggle hidden mode, and only while the first
        // Euler angle is at or above -1.0471976 rad (-60°). Returns true in every case, so the
        // click counts as handled.
        if(!super.onClick(control)) {
            float[] angles = getEuler();
            if(angles != null && angles[0] >= -1.0471976f) {
                hidden = hidden == false;
                updateLayout();
            }
        }
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }

    @Override
    public void onActionClicked(final int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            // The back button from getActions is the only action.
            case 0:
                onBack();
                break;
        }
    }

    @Override
    public boolean isCursorVisible() {
        // The cursor is hidden together with the rest of the HUD.
        return !hidden;
    }

    public void setVideoDescription(RemoteVideoItemDescription videoDescription) {
        this.videoDescription = videoDescription;
        // A null description keeps the current title.
        if(this.videoDescription != null) {
            setTitle(this.videoDescription.getTitle());
        }
    }

    @Override
    public int getGroupsCount() {
        return iconResources.length;
    }

    @Override
    public int getCount(final int group) {
        // Gives 2, 2 and 1 items for groups 0, 1 and 2.
        return iconResources[group].length;
    }

    @Override
    public Control createControl(final int group, final int pos) {
        ImageControl control = new ImageControl();
        // A fresh bitmap is decoded for every control created.
        control.setImageBitmap(BitmapFactory.decodeResource(getResources(), iconResources[group][pos]));
        return control;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A failed camera open is remembered so that onUpdate skips the preview. The isRegistered
        // guard keeps repeated starts from registering twice; onDestroy, not onStop, unregisters.
        sceneManager.setSkybox(null);
        cameraUnavailable = !initCamera();
        try {
            if (!mEventBus.isRegistered(this)) {
                mEventBus.register(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            HLog.e(ex.toString());
        }
    }

    @Override
    public void onStop() {
        // Releases the shared camera on every stop so that the next onStart reopens it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistration errors are swallowed so that super.onDestroy always runs.
        try {
            if (mEventBus.isRegistered(this)) {
                mEventBus.unregister(this);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void selected(Control control) {
        // Menu uids are split as group = uid / 100 and position = uid % 100, so uid 101 is group
        // 1, position 1; only the group is used.
        long fullUid = control.getUid();
        int group = (int)(fullUid / 100);
        int position = (int)(fullUid % 100);
        boolean updateLayout = false;
        switch(group) {
            case 0: { // playback
                playerControl.onPlayOrPause();
                break;
            }
            case 1: { // volume
                muted = !muted;
                playerControl.setMute(muted);
                break;
            }
            case 2: { // hidden
                // The lock item only hides; the HUD is shown again through onClick or fixRotate.
                hidden = true;
                updateLayout = true;
                break;
            }
        }
        // Refreshes the marked icons from the player and mute state after every selection.
        updateMenuSelection();
        if(updateLayout) {
            updateLayout();
        }
    }

    /**
     * Called by EventBus for ActivityStatusEvent posts while registered and started; a move to the
     * background pauses the player, and foreground events do nothing.
     */
    public void onEvent(ActivityStatusEvent event) {
        if(isStarted()) {
            if (!event.isForeground() && playerControl != null) {
                playerControl.onPause();
            }
        }
    }

    private void updateMenuSelection() {
        // Position 1 of group 0 is the pause icon, marked while playing; position 1 of group 1 is
        // the disabled volume icon, marked while muted.
        menu.setSelectedItem(0, playerControl.isPlaying() ? 1 : 0);
        menu.setSelectedItem(1, muted ? 1 : 0);
    }

    /**
     * Parent given to the camera display: animations are forwarded to the scene's own parent
     * provider, while the rotation comes from the pre-rotation values that fixRotate sets.
     */
    protected class PanelParentProvider extends ParentProvider {

        @Override
        public Animation startAnimation(Animation animation, Entity entity, String lock, Interpolator interpolator) {
            return PlayerHUDScene.this.getParentProvider().startAnimation(animation, entity, lock, interpolator);
        }

        @Override
        public void stopAnimation(String lock) {
            PlayerHUDScene.this.getParentProvider().stopAnimation(lock);
        }
    }

    @Override
    protected void fixRotate(float[] rotate) {
        // Copies the rotation to the display's parent with the second and third angles negated,
        // before the base class handles it.
        parentProvider.setPreRotateX((double) rotate[0]);
        parentProvider.setPreRotateY(-(double) rotate[1]);
        parentProvider.setPreRotateZ(-(double) rotate[2]);
        super.fixRotate(rotate);
        // Uses the same -60° limit as onClick, so hidden mode ends once the first angle drops
        // below it.
        if(hidden && rotate[0] < -1.0471976f) {
            hidden = false;
            updateLayout();
        }
    }
}
