/*
 * Plays one local video on a floating panel with a title, a menu bar, a three-group control menu
 * (play/pause, mute, lock) and two rows of four buttons that choose a corner and a size. A click
 * on empty space, or the lock entry, switches to a rotated mode: the panel moves to the chosen
 * corner, shrinks and tilts, and a camera preview display appears. onCreate builds every control,
 * onStart starts playback and the camera, onUpdate latches camera frames and applies deferred menu
 * refreshes, and onStop releases the camera. rotatedMode, selectedCorner and selectedSize are
 * shared by the click handlers, and updateLayout reapplies everything that depends on them.
 * onStart needs the player, menu and display that onCreate creates, so onCreate must run first.
 */
package com.bravebex.video.scenes;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;
import com.bravebex.video.controls.PlayerVLCControl;
import com.bravebex.video.services.data.LocalVideoFileData;

import java.io.IOException;
import java.util.ArrayList;

public class VideoHUDScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter, PlayerVLCControl.OnStateChange {
    // this surface has size 50x50
    private final float displaySize = 50f;

    private VideoHUDScene.PanelParentProvider parentProvider;
    private PlayerVLCControl player;
    private TextboxControl titleTextbox;
    private ImageControl menuBarImage;
    private ImageControl separatorImage;
    private GroupMenu controlMenu;
    private LocalVideoFileData videoFile;
    private String title;
    private boolean rotatedMode;
    private boolean muted;
    private boolean menuNeedsRefresh;
    /**
     * Each row is one menu group and each entry one icon state; the cases in selected() follow the
     * same row order, and syncMenuState picks entry 1 of the first two rows for the playing and
     * muted states.
     */
    private final int[][] iconResources = {{R.drawable.play_icon, R.drawable.pause_icon},
            {R.drawable.volume_icon, R.drawable.volume_icon_disabled},
            {R.drawable.lockscreen_icon}};

    /**
     * Static, so it is shared by every instance of this scene: initCamera opens it only while it
     * is null, and onStop releases it and sets it back to null.
     */
    static private Camera camera = null;
    private SurfaceTexture previewTexture;
    private PlayerDisplayControl playerDisplay;
    /**
     * Raised by the frame listener set up in initCamera and cleared on every onUpdate tick; a
     * value above zero means a new camera image is waiting.
     */
    private int frameCount;
    private boolean cameraFailed;
    private ButtonControl[] cornerButtons;
    private ButtonControl[] sizeButtons;
    /**
     * One scale per size button, indexed by selectedSize; the default index 3 gives 0.8.
     */
    private float[] sizeScales;
    /**
     * Indexes cornerButtons, whose icons run left-top, right-top, right-bottom, left-bottom;
     * updateLayout turns the index into an offset and a tilt.
     */
    private int selectedCorner;
    private int selectedSize;


    public VideoHUDScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        parentProvider = new VideoHUDScene.PanelParentProvider();
        player = null;
        titleTextbox = null;
        menuBarImage = null;
        separatorImage = null;
        controlMenu = null;
        title = null;
        rotatedMode = false;
        muted = false;
        menuNeedsRefresh = false;
        playerDisplay = null;
        frameCount = 0;
        cameraFailed = false;
        // Both button arrays stay all null until onCreate fills them, and the update helpers stop
        // at the first null slot.
        cornerButtons = new ButtonControl[4];
        sizeButtons = new ButtonControl[4];
        sizeScales = new float[] {0.4f, 0.55f, 0.7f, 0.8f};
        selectedCorner = 0;
        selectedSize = 3;
    }

    /**
     * Called from onCreate only when no video has been selected; onStart replaces it with the
     * video's metadata title if there is one.
     */
    void applyDefaultTitle() {
        setTitle("Skyframe");
    }

    /**
     * Returns true when the static camera is already open or opens now. Any exception, including a
     * NullPointerException when playerDisplay has not been created yet, releases a partly opened
     * camera, clears it and returns false.
     */
    protected boolean initCamera() {
        boolean result = true;
        HLog.d("fftf", "initCamera: " + camera + " mCameraInitFailed: " + cameraFailed);
        if (camera == null) {
            try {
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                Camera.Size previewSize = params.getPreviewSize();
                float width = previewSize.width;
                float height = previewSize.height;
                // A 640x480 preview gives 640 / 480 = 1.333, so the display becomes 66.7 by 50.
                float ratio = width / height;
                // set correct preview ratio
                playerDisplay.setSize(displaySize * ratio, displaySize);
                playerDisplay.invalidateSize();
                // Hide until configured
                playerDisplay.setVisible(false);
                // Set preview texture for camera
                previewTexture = playerDisplay.getSurfaceTexture();
                // Only counts frames here; onUpdate calls updateTexImage on its own tick when the
                // count is above zero.
                previewTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surface) {
                        frameCount++;
                    }
                });
                // A failure to attach the texture is only logged, and the preview is still
                // started.
                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException e) {
                    HLog.e("Setting preview texture", e.getMessage());
                }
                camera.startPreview();
                // reset frame count
                frameCount = 0;
                HLog.d("fftf", "initCamera success: " + camera);
            } catch (Exception e) {
                HLog.e("CAMERA", e.toString());
                e.printStackTrace();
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
        // updateLayout runs before any control exists; its null checks reduce it to setting the
        // scene position, ranges, actions and button state for the current mode.
        super.onCreate();
        // Update layout and rotation
        updateLayout();
        // Draw background menu bar
        menuBarImage = new ImageControl();
        menuBarImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        menuBarImage.setSize(30f, 0.08f);
        menuBarImage.setPivot(0.5f, 0.5f);
        menuBarImage.setPosition(0, -7.0f, 0);
        menuBarImage.setSortIndex(-20);
        addControl(menuBarImage);
        // Draw title textbox
        titleTextbox = new TextboxControl();
        titleTextbox.setSize(30f, 1.5f);
        titleTextbox.setGravityCenter();
        titleTextbox.setTextColor(0xFFFFFFFF);
        titleTextbox.setBackgroundColor(0x00000000);
        titleTextbox.setSortIndex(-10);
        titleTextbox.setPivot(0.5f, 0.5f);
        titleTextbox.setPosition(0, -8.0f, 0);
        if (!TextUtils.isEmpty(title)) {
            titleTextbox.setText(title);
        }
        addControl(titleTextbox);
        // Create player
        player = new PlayerVLCControl(sceneManager, resourcesManager, soundManager);
        player.setPosition(0, 0.0f, 2.0f);
        // updateLayout uses half of the player height as the corner offset, so with 11.5 the panel
        // moves 5.75 on each axis in rotated mode.
        player.setSize(0, 11.5f);
        player.setOnStateChange(this);
        player.setGlowingVisible(getResourcesManager().getProperty("PREFERENCE_SCREEN_GLOWING", false));
        addControl(player);
        // Configure player
        player.setVideoType(0);
        player.setMode(0);

        // Finds the clicked button by identity in cornerButtons and ignores clicks on the already
        // selected one. It only stores the corner: these buttons are hidden in rotated mode, so
        // the new corner takes effect the next time updateLayout enters that mode.
        OnControlClick cornerClickListener = new OnControlClick() {
            @Override
            public void click(Control control) {
                int id = -1;
                for (int i = 0; i < cornerButtons.length; i++)
                    if (cornerButtons[i] == control) {
                        id = i;
                        break;
                    }

                if (id >= 0 && selectedCorner != id) {
                    selectedCorner = id;
                    updateCornerButtons();
                }
            }
        };
        // Create corner buttons
        cornerButtons[0] = new ButtonControl();
        cornerButtons[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_top), null);
        // Corner buttons use -0.8 here and size buttons 0.8, with the same vertical steps, so the
        // two rows differ only by this second argument.
        cornerButtons[0].setPreRotation(0.0, -0.8);
        cornerButtons[0].setPivot(0.5f, 0.5f);
        cornerButtons[0].setSize(3, 3);
        // The four buttons step down from y = -6 in steps of 3: -6, -3, 0 and 3.
        cornerButtons[0].setPosition(0, -6.0f, 1.0f);
        cornerButtons[0].setFocusedScale(1.1f);
        cornerButtons[0].setOnClickListener(cornerClickListener);
        addControl(cornerButtons[0]);

        cornerButtons[1] = new ButtonControl();
        cornerButtons[1].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_top), null);
        cornerButtons[1].setPreRotation(0.0, -0.8);
        cornerButtons[1].setPivot(0.5f, 0.5f);
        cornerButtons[1].setSize(3, 3);
        cornerButtons[1].setPosition(0, -6.0f + 3.0f, 1.0f);
        cornerButtons[1].setFocusedScale(1.1f);
        cornerButtons[1].setOnClickListener(cornerClickListener);
        addControl(cornerButtons[1]);

        cornerButtons[2] = new ButtonControl();
        cornerButtons[2].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_bottom), null);
        cornerButtons[2].setPivot(0.5f, 0.5f);
        cornerButtons[2].setPreRotation(0.0, -0.8);
        cornerButtons[2].setSize(3, 3);
        cornerButtons[2].setFocusedScale(1.1f);
        cornerButtons[2].setPosition(0, -6.0f + 3.0f * 2, 1.0f);
        cornerButtons[2].setOnClickListener(cornerClickListener);
        addControl(cornerButtons[2]);

        cornerButtons[3] = new ButtonControl();
        cornerButtons[3].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_bottom), null);
        cornerButtons[3].setPivot(0.5f, 0.5f);
        cornerButtons[3].setSize(3, 3);
        cornerButtons[3].setPreRotation(0.0, -0.8);
        cornerButtons[3].setFocusedScale(1.1f);
        cornerButtons[3].setPosition(0, -6.0f + 3.0f * 3, 1.0f);
        cornerButtons[3].setOnClickListener(cornerClickListener);
        addControl(cornerButtons[3]);

        // Runs only after all four corner buttons exist, so the default corner is marked at once.
        updateCornerButtons();

        // Works like the corner listener: only selectedSize changes, and updateLayout reads it the
        // next time rotated mode is entered.
        OnControlClick sizeClickListener = new OnControlClick() {
            @Override
            public void click(Control control) {
                int id = -1;
                for (int i = 0; i < sizeButtons.length; i++)
                    if (sizeButtons[i] == control) {
                        id = i;
                        break;
                    }

                if (id >= 0 && selectedSize != id) {
                    selectedSize = id;
                    updateSizeButtons();
                }
            }
        };
        // Create size buttons
        sizeButtons[0] = new ButtonControl();
        sizeButtons[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_0), null);
        sizeButtons[0].setPreRotation(0.0, 0.8);
        sizeButtons[0].setPivot(0.5f, 0.5f);
        sizeButtons[0].setSize(3, 3);
        sizeButtons[0].setPosition(0, -6.0f, 1.0f);
        sizeButtons[0].setFocusedScale(1.1f);
        sizeButtons[0].setOnClickListener(sizeClickListener);
        addControl(sizeButtons[0]);

        sizeButtons[1] = new ButtonControl();
        sizeButtons[1].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_1), null);
        sizeButtons[1].setPreRotation(0.0, 0.8);
        sizeButtons[1].setPivot(0.5f, 0.5f);
        sizeButtons[1].setSize(3, 3);
        sizeButtons[1].setPosition(0, -6.0f + 3.0f, 1.0f);
        sizeButtons[1].setFocusedScale(1.1f);
        sizeButtons[1].setOnClickListener(sizeClickListener);
        addControl(sizeButtons[1]);

        sizeButtons[2] = new ButtonControl();
        sizeButtons[2].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_2), null);
        sizeButtons[2].setPivot(0.5f, 0.5f);
        sizeButtons[2].setPreRotation(0.0, 0.8);
        sizeButtons[2].setSize(3, 3);
        sizeButtons[2].setFocusedScale(1.1f);
        sizeButtons[2].setPosition(0, -6.0f + 3.0f * 2, 1.0f);
        sizeButtons[2].setOnClickListener(sizeClickListener);
        addControl(sizeButtons[2]);

        sizeButtons[3] = new ButtonControl();
        sizeButtons[3].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_3), null);
        sizeButtons[3].setPivot(0.5f, 0.5f);
        sizeButtons[3].setSize(3, 3);
        sizeButtons[3].setPreRotation(0.0, 0.8);
        sizeButtons[3].setFocusedScale(1.1f);
        sizeButtons[3].setPosition(0, -6.0f + 3.0f * 3, 1.0f);
        sizeButtons[3].setOnClickListener(sizeClickListener);
        addControl(sizeButtons[3]);

        // Marks the default size, index 3, as selected.
        updateSizeButtons();

        // Draw separator below player
        separatorImage = new ImageControl();
        separatorImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.separator_line));
        separatorImage.setSize(10, 0.06f);
        separatorImage.setPivot(0.5f, 0.5f);
        separatorImage.setPosition(0, 8.5f, 0);
        separatorImage.setSortIndex(-20);
        addControl(separatorImage);
        // Create controls menu
        controlMenu = new GroupMenu.Builder(sceneManager, resourcesManager, soundManager).build();
        // Configure controls menu
        controlMenu.setPosition(0, 9.0f, 0);
        controlMenu.setPivot(0.5f, 0.0f);
        // The scene itself supplies the groups and icons from iconResources and receives
        // selections in selected().
        controlMenu.setAdapter(this);
        controlMenu.setSelectListener(this);
        addControl(controlMenu);
        // Sync menu state
        syncMenuState();
        // Apply video title
        if (videoFile == null) {
            applyDefaultTitle();
        }
        // Create player display control for camera preview
        playerDisplay = new PlayerDisplayControl();
        playerDisplay.setPosition(0, 0, 11);
        playerDisplay.setSortIndex(-100);
        playerDisplay.setSize(displaySize, displaySize);
        playerDisplay.setPivot(0.5f, 0.5f);
        addControl(playerDisplay);
        // Set parent to follow the center of panel
        playerDisplay.setParent(parentProvider);
    }

    /**
     * The selected button is dimmed to 0.8 alpha, gets no focus growth and cannot be clicked; the
     * others use full alpha and a 1.1 focus scale. All of them are hidden in rotated mode.
     */
    private void updateCornerButtons() {
        if (cornerButtons != null) {
            for (int i = 0; i < cornerButtons.length; i++) {
                if (cornerButtons[i] == null)
                    break;

                cornerButtons[i].setVisible(!rotatedMode);
                cornerButtons[i].setFocusedScale(i == selectedCorner ? 1f : 1.1f);
                cornerButtons[i].setClickable(i != selectedCorner);
                if (i == selectedCorner)
                    cornerButtons[i].setAlpha(0.8f);
                else
                    cornerButtons[i].setAlpha(1f);
            }
        }
    }

    /**
     * Same rules as updateCornerButtons, applied to the size row and selectedSize.
     */
    private void updateSizeButtons() {
        if (sizeButtons != null) {
            for (int i = 0; i < sizeButtons.length; i++) {
                if (sizeButtons[i] == null)
                    break;

                sizeButtons[i].setVisible(!rotatedMode);
                sizeButtons[i].setFocusedScale(i == selectedSize ? 1f : 1.1f);
                sizeButtons[i].setClickable(i != selectedSize);
                if (i == selectedSize)
                    sizeButtons[i].setAlpha(0.8f);
                else
                    sizeButtons[i].setAlpha(1f);
            }
        }
    }

    @Override
    public void onUpdate(long ms) {
        if (menuNeedsRefresh) {
            menuNeedsRefresh = false;
            syncMenuState();
        }

        if (!cameraFailed) {
            try {
                if (frameCount > 0)
                    previewTexture.updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameCount = 0;
        }

        super.onUpdate(ms);

    }

    /**
     * In rotated mode the scene origin moves to the chosen corner. For corner 2 (right-bottom)
     * with a player height of 11.5, X and Y become +5.75, the tilt is (-0.4, 0.4) and the scale is
     * sizeScales[selectedSize]. Corner 0 gives (-5.75, -5.75) and a tilt of (0.4, -0.4). Normal
     * mode resets tilt, scale and position and restores the rotation ranges.
     */
    private void updateLayout() {
        if (rotatedMode) {
            // Zero ranges in rotated mode; normal mode restores wider ones below.
            setRanges(0, 0, 0);

            if (player != null) {
                float corner = player.getHeight() / 2f;
                setX(selectedCorner == 0 || selectedCorner == 3 ? -corner : corner);
                setY(selectedCorner == 0 || selectedCorner == 1 ? -corner : corner);
                player.setPostRotation(selectedCorner == 0 || selectedCorner == 1 ? 0.4f : -0.4f,
                        selectedCorner == 0 || selectedCorner == 3 ? -0.4f : 0.4f);
                // sizeScales is indexed by selectedSize, so it must keep one entry per size
                // button.
                player.setScale(sizeScales[selectedSize]);
            }
        } else {
            if (player != null) {
                player.setPostRotation(0, 0);
                player.setScale(1);
            }

            setPosition(0, 0, 0);
            setRanges(PI2, (float) (Math.PI / 1.7f), PI2);
            setAxisX(0);
            setAxisZ(0);
        }

        // The action bar works only in normal mode, matching isCursorVisible.
        setActionsEnabled(!rotatedMode);

        if (titleTextbox != null)
            titleTextbox.setVisible(!rotatedMode);

        if (player != null) {
        }

        if (menuBarImage != null)
            menuBarImage.setVisible(!rotatedMode);
        if (separatorImage != null)
            separatorImage.setVisible(!rotatedMode);
        // The camera preview is the one control shown only in rotated mode; the title, bars, menu
        // and buttons are shown only outside it.
        if (playerDisplay != null)
            playerDisplay.setVisible(rotatedMode);
        if (controlMenu != null)
            controlMenu.setVisible(!rotatedMode);

        updateCornerButtons();
        updateSizeButtons();
    }

    /**
     * The title is stored even before the textbox exists so onCreate can apply it; a null or empty
     * title leaves the textbox text as it is.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleTextbox != null && !TextUtils.isEmpty(this.title)) {
            titleTextbox.setText(this.title);
        }
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if (!super.onClick(control)) {
            float[] euler = getEuler();
            if (euler == null || euler[0] < -(float) (Math.PI / 3)) {
                return true;
            }
            rotatedMode = !rotatedMode;
            updateLayout();
        }
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> result = new ArrayList<>();
        result.add(new ActionItem(0,
                R.drawable.back_normal,
                R.drawable.back_pressed,
                getString(R.string.actionbar_back)));
        return result;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case 0: {
                onBack();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean isCursorVisible() {
        return !rotatedMode;
    }

    @Override
    public void onPlayStateChanged() {
        if (rotatedMode && !player.isPlaying()) {
            rotatedMode = false;
            updateLayout();
        }
        menuNeedsRefresh = true;
    }

    /**
     * Only stores the file; it is played on the next onStart, so it must be set before that.
     */
    public void onVideoSelected(LocalVideoFileData videoFile) {
        this.videoFile = videoFile;
    }

    @Override
    public void onStart() {
        super.onStart();
        sceneManager.setSkybox(null);
        // A video without metadata keeps the default title, and plays all the same.
        if (videoFile != null) {
            if (videoFile.getMetadata() != null)
                setTitle(videoFile.getMetadata().getTitle());
            player.playFile(videoFile.getPath());
        }
        // Update camera state
        cameraFailed = !initCamera();
        // Show menu
        controlMenu.setVisible(true);
    }

    @Override
    public int getGroupsCount() {
        return iconResources.length;
    }

    @Override
    public int getCount(int groupIndex) {
        return iconResources[groupIndex].length;
    }

    @Override
    public Control createControl(int groupIndex, int childIndex) {
        ImageControl result = new ImageControl();
        result.setImageBitmap(BitmapFactory.decodeResource(getResources(), iconResources[groupIndex][childIndex]));
        return result;
    }

    @Override
    public Object getItem(int id) {
        return null;
    }

    @Override
    public void onStop() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        super.onStop();
    }

    @Override
    public void selected(Control control) {
        boolean updateMode = false;
        switch ((int) (control.getUid() / 100)) {
            case 0: {
                player.onPlayOrPause();
                break;
            }
            case 1: {
                muted = !muted;
                player.setMute(muted);
                break;
            }
            case 2: {
                rotatedMode = true;
                updateMode = true;
                break;
            }
        }

        syncMenuState();

        if (updateMode)
            updateLayout();
    }

    /**
     * The group 0 entry becomes the pause icon while playing and the play icon otherwise; the
     * group 1 entry shows the disabled volume icon while muted. The lock group has one entry and
     * is never set.
     */
    private void syncMenuState() {
        controlMenu.setSelectedItem(0, player.isPlaying() ? 1 : 0);
        controlMenu.setSelectedItem(1, muted ? 1 : 0);
    }

    @Override
    protected void fixRotate(float[] euler) {
        parentProvider.setPreRotateX(euler[0]);
        parentProvider.setPreRotateY(euler[1]);
        parentProvider.setPreRotateZ(euler[2]);
        super.fixRotate(euler);
        if (rotatedMode && euler[0] < -(float) (Math.PI / 3)) {
            rotatedMode = false;
            updateLayout();
        }
    }

    /**
     * Forwards resource and animation calls to the scene's own parent provider; the only state it
     * keeps itself is the pre-rotation that fixRotate writes into it.
     */
    protected class PanelParentProvider extends ParentProvider {

        @Override
        public ResourcesManager getResourcesManager() {
            return VideoHUDScene.this.getResourcesManager();
        }

        @Override
        public Animation startAnimation(Animation animation, Entity entity, String animationTag, Interpolator interpolator) {
            return VideoHUDScene.this.getParentProvider().startAnimation(animation, entity, animationTag, interpolator);
        }

        @Override
        public void stopAnimation(String animationTag) {
            VideoHUDScene.this.getParentProvider().stopAnimation(animationTag);
        }
    }
}
