/*
 * Scene that plays a video chosen from a plugin result, with a title bar, a player control and a
 * menu of playback buttons. onCreate builds the controls, registers on the event bus and posts a
 * REQUEST_VIDEO for the item given to setVideoItem; the matching PluginResultEvent then starts
 * playback from its path or url. setPlugin and setVideoItem need to be called before onCreate,
 * which reads videoMode and videoItem. The scene acts as its own menu adapter and select listener,
 * and player state changes only mark the menu dirty for onUpdate to refresh. A tap on empty space
 * toggles an immersive layout that hides bars and menu, and rotating below a pitch threshold
 * leaves it.
 */
package com.bravebex.video.scenes;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlSelect;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.GroupMenu;
import com.bravebex.common.controls.menus.GroupMenuAdapter;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.video.R;
import com.bravebex.video.controls.PlayerVLCControl;
import com.bravebex.video.events.PluginResultEvent;
import com.bravebex.video.events.PluginsRequestEvent;
import com.bravebex.video.models.PluginItem;
import com.bravebex.video.models.PluginResultItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PluginPlayerScene extends ActionsScene implements OnControlSelect,
        GroupMenuAdapter, PlayerVLCControl.OnStateChange {

    /**
     * Icons per menu group: 0 play or pause, 1 volume on or off, 2 the four video modes indexed by
     * videoMode 0 to 3, 3 the lock that enters immersive. Positions line up with the indices
     * updateMenuState selects.
     */
    private final int[][] buttonIcons = {
            {
                    R.drawable.play_icon,
                    R.drawable.pause_icon
            },
            {
                    R.drawable.volume_icon,
                    R.drawable.volume_icon_disabled
            },
            {
                    R.drawable.mode_2d,
                    R.drawable.spherical_view_icon,
                    R.drawable.mode_horizontal3d,
                    R.drawable.mode_vertical3d
            },
            {
                    R.drawable.lockscreen_icon
            }
    };

    private PlayerVLCControl player = null;
    private TextboxControl titleBox = null;
    private ImageControl topBarImage = null;
    private ImageControl separatorImage = null;
    private GroupMenu controlMenu = null;
    private String title = null;
    private PluginResultItem videoItem;
    /**
     * True while bars, menu and action buttons are hidden and the cursor is off.
     */
    private boolean immersive = false;
    private boolean muted = false;
    /**
     * Set by the player's state callback and consumed in onUpdate, so the menu refresh happens on
     * the scene's update pass.
     */
    private boolean menuDirty = false;

    /**
     * Values 0 to 3 match the group-2 icons; applyLayout also treats 5 to 11 like spherical mode
     * 1.
     */
    private int videoMode = 0;

    public PluginPlayerScene(SceneManager sceneManager,
                             ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any control exists, so only view ranges and action state are set here; the
        // null checks in applyLayout skip the missing controls.
        applyLayout(false);

        topBarImage = new ImageControl();
        topBarImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_bar));
        topBarImage.setSize(30f, 0.08f);
        topBarImage.setPivot(0.5f, 0.5f);
        topBarImage.setPosition(0f, -7f, 0f);
        topBarImage.setSortIndex(-20);
        addControl(topBarImage);

        titleBox = new TextboxControl();
        titleBox.setSize(30f, 1.5f);
        titleBox.setGravityCenter();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setPosition(0f, -8f, 0f);
        // A title set before onCreate is applied here, since setTitle had no textbox to reach
        // then.
        if (!TextUtils.isEmpty(title)) {
            titleBox.setText(title);
        }
        addControl(titleBox);

        player = new PlayerVLCControl(getSceneManager(), getResourcesManager(),
                getSoundManager());
        player.setPosition(0f, 0f, 2f);
        player.setSize(0f, 11.5f);
        // Mode chosen by setPlugin before creation.
        player.setMode(videoMode);
        player.setOnStateChange(this);
        // Glow follows the stored preference, off when it is unset.
        player.setGlowingVisible(getResourcesManager().getProperty(
                "PREFERENCE_SCREEN_GLOWING", false));
        addControl(player);

        separatorImage = new ImageControl();
        separatorImage.setImageBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.separator_line));
        separatorImage.setSize(10f, 0.06f);
        separatorImage.setPivot(0.5f, 0.5f);
        separatorImage.setPosition(0f, 8.5f, 0f);
        separatorImage.setSortIndex(-20);
        addControl(separatorImage);

        controlMenu = new GroupMenu.Builder(getSceneManager(), getResourcesManager(),
                getSoundManager()).build();
        controlMenu.setPosition(0f, 9f, 0f);
        controlMenu.setPivot(0.5f, 0.0f);
        // The scene itself supplies the menu items and handles their selection.
        controlMenu.setAdapter(this);
        controlMenu.setSelectListener(this);
        addControl(controlMenu);

        // Both calls dereference player and controlMenu, so they must come after those are
        // created.
        updateMenuState();
        applyVideoMode();

        // A registration failure is only printed; the request below is still posted.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted after registering, so a reply delivered during the post still reaches onEvent.
        sendVideoRequest();
    }

    @Override
    public void onUpdate(long deltaTime) {
        if (menuDirty) {
            // Cleared before refreshing, so a state change reported during the refresh marks the
            // menu dirty again for the next frame.
            menuDirty = false;
            updateMenuState();
        }
        super.onUpdate(deltaTime);
    }

    /**
     * Sets view ranges and control visibility from videoMode and immersive. Modes 1 and 5 to 11
     * get X and Z ranges of 2π and Y of π/2 with the title, bar and separator always hidden. Other
     * modes use the same ranges and show the bars unless immersive, where all ranges drop to zero.
     * lock false re-centres the Y axis on the current euler[1]; applyVideoMode passes true so a
     * mode change keeps the axis.
     */
    private void applyLayout(boolean lock) {
        if (videoMode == 1
                || videoMode == 5
                || videoMode == 6
                || videoMode == 7
                || videoMode == 8
                || videoMode == 9
                || videoMode == 10
                || videoMode == 11) {
            setRangeY((float) (Math.PI / 2d));
            setRangeX((float) (2f * Math.PI));
            setRangeZ((float) (2f * Math.PI));
            setAxisX(0f);
            setAxisZ(0f);
            float[] euler = getEuler();
            // Skipped when lock is set or no orientation is available yet.
            if (!lock && euler != null) {
                setAxisY(euler[1]);
            }

            // In these modes only the actions and menu follow immersive; the title, bar and
            // separator stay hidden regardless.
            setActionsEnabled(!immersive);
            if (titleBox != null) {
                titleBox.setVisible(false);
            }
            if (topBarImage != null) {
                topBarImage.setVisible(false);
            }
            if (separatorImage != null) {
                separatorImage.setVisible(false);
            }
            if (controlMenu != null) {
                controlMenu.setVisible(!immersive);
            }
        } else {
            if (immersive) {
                // Zero ranges while immersive in a flat mode, instead of the 2π, π/2, 2π used
                // otherwise.
                setRanges(0f, 0f, 0f);
            } else {
                setRanges((float) (2f * Math.PI), (float) (Math.PI / 2f),
                        (float) (2f * Math.PI));
                setAxisX(0f);
                setAxisZ(0f);
            }

            setActionsEnabled(!immersive);
            if (titleBox != null) {
                titleBox.setVisible(!immersive);
            }
            if (topBarImage != null) {
                topBarImage.setVisible(!immersive);
            }
            if (separatorImage != null) {
                separatorImage.setVisible(!immersive);
            }
            if (controlMenu != null) {
                controlMenu.setVisible(!immersive);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered before the parent teardown so no result event reaches the player after
            // destruction.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Handles the reply to sendVideoRequest: only STATIS_LOADED plays, preferring a local path
     * over a url, and an item with neither is ignored. A loaded event must carry a single item,
     * since the list form leaves item null.
     */
    public void onEvent(PluginResultEvent event) {
        if (event.status == PluginResultEvent.STATIS_LOADED) {
            String path = event.item.path;
            String url = event.item.url;
            if (!TextUtils.isEmpty(path)) {
                player.playFile(path);
            } else if (!TextUtils.isEmpty(url)) {
                player.playUrl(url);
            }
        }
    }

    /**
     * Asks for the playable form of videoItem; the answer arrives as a PluginResultEvent in
     * onEvent.
     */
    private void sendVideoRequest() {
        EventBus.getDefault().post(
                new PluginsRequestEvent(PluginsRequestEvent.REQUEST_VIDEO,
                        videoItem));
    }

    /**
     * Stores the title for onCreate and shows it at once if the textbox exists; an empty or null
     * title leaves the current text.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleBox != null && !TextUtils.isEmpty(this.title)) {
            titleBox.setText(this.title);
        }
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if (!super.onClick(control)) {
            float[] euler = getEuler();
            if (euler != null && euler[0] >= -1.0471976f) {
                immersive = !immersive;
                applyLayout(false);
            }
        }
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actionButtons = new ArrayList<ActionsScene.ActionItem>();

        // Single back action, id 0.
        actionButtons.add(new ActionItem(0, R.drawable.back_normal,
                R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return actionButtons;
    }

    @Override
    public void onActionClicked(int id) {
        super.onActionClicked(id);

        switch (id) {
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
        return !immersive;
    }

    /**
     * The item must be non-null, as its title is read immediately; onCreate later posts the
     * request for it.
     */
    public void setVideoItem(PluginResultItem description) {
        this.videoItem = description;
        setTitle(description.title);
    }

    /**
     * Only marks the menu dirty; onUpdate applies the change.
     */
    @Override
    public void onPlayStateChanged() {
        menuDirty = true;
    }

    /**
     * Picks the starting videoMode from the plugin's video types: 1 when they include "spherical",
     * otherwise 0. It takes effect only if called before onCreate, which passes videoMode to the
     * player.
     */
    public void setPlugin(PluginItem plugin) {
        videoMode = 0;
        if (Utilities.find(plugin.video_types, "spherical")) {
            videoMode = 1;
        } else if (Utilities.find(plugin.video_types, "3d")) {
        }
    }

    @Override
    public int getGroupsCount() {
        // Group count and sizes come straight from buttonIcons, so editing that table reshapes the
        // menu.
        return buttonIcons.length;
    }

    @Override
    public int getCount(int group) {
        return buttonIcons[group].length;
    }

    @Override
    public Control createControl(int group, int position) {
        // Decodes a fresh bitmap each time the menu asks for a control.
        ImageControl control = new ImageControl();
        control.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                buttonIcons[group][position]));
        return control;
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public void selected(Control control) {
        // Treats the control uid as group * 100 + index; for example uid 203 is group 2, index 3.
        long uid = control.getUid();
        int group = (int) (uid / 100);
        int index = (int) (uid % 100);

        switch (group) {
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
                // Cycles 0, 1, 2, 3 and back to 0; a larger starting value also wraps, for example
                // 6 becomes 3.
                videoMode = ((videoMode + 1) % 4);
                applyVideoMode();
                break;
            }
            case 3: {
                // Only enters immersive; leaving is by a click or by rotating below -π/3.
                immersive = true;
                applyLayout(false);
                break;
            }
        }

        // Refreshed at once so the shown icons match the new state.
        updateMenuState();
    }

    /**
     * Translates videoMode into the player's video type and mode, then re-applies the layout with
     * the Y axis locked. Mode 1 changes only the video type and keeps the player's previous mode;
     * 5 and 6 select types 3 and 4; any other value leaves the player unchanged.
     */
    private void applyVideoMode() {
        switch (videoMode) {
            case 0:
                player.setVideoType(0);
                player.setMode(0);
                break;
            case 1:
                player.setVideoType(2);
                break;
            case 2:
                player.setVideoType(1);
                player.setMode(2);
                break;
            case 3:
                player.setVideoType(1);
                player.setMode(1);
                break;
            case 5:
                player.setVideoType(3);
                player.setMode(0);
                break;
            case 6:
                player.setVideoType(4);
                player.setMode(0);
                break;

            default:
                break;
        }

        applyLayout(true);
    }

    private void updateMenuState() {
        // Shows the pause icon while playing, the disabled volume icon while muted and the icon
        // for videoMode; group 3 is not touched.
        controlMenu.setSelectedItem(0, player.isPlaying() ? 1 : 0);
        controlMenu.setSelectedItem(1, muted ? 1 : 0);
        controlMenu.setSelectedItem(2, videoMode);
    }

    @Override
    protected void fixRotate(float[] euler) {
        super.fixRotate(euler);
        // Same -π/3 threshold onClick checks, giving a way out of immersive while the menu is
        // hidden.
        if (immersive && euler[0] < -1.0471976f) {
            immersive = false;
            applyLayout(false);
        }
    }

}
