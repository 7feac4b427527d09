/*
 * Runs the playback scene for one local video file: onCreate builds the lock-mode menu, the VLC
 * player, the on-screen controls, a camera view, a status text and a permission button, then asks
 * over the EventBus for the file's video type. The detection result sets the video mode, starts
 * playback and refreshes visibility. From then on the lock mode and the video mode together decide
 * head-rotation ranges, the skybox and whether controls show, while clicks, head pitch and
 * circular touchpad scrolls lock rotation, reveal controls or seek. setVideoFile has to run before
 * onCreate, which reads the stored title and path.
 */
package com.bravebex.video.scenes;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravebex.BasePlayerControlsFragment;
import com.bravebex.LocalVideoPlayerControlsFragment;
import com.bravebex.VideoConstants;
import com.bravebex.common.components.SkyboxItem;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.common.controls.SkyboxControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.events.ActivityStatusEvent;
import com.bravebex.common.events.PermissionsRequestEvent;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.framework.gestures.TouchpadCircularScrollDetector;
import com.bravebex.common.framework.gestures.TouchpadGestureDetector;
import com.bravebex.common.logging.IActionTracker;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.fragments.CameraFragment;
import com.bravebex.remote.fragments.LockModeFragment;
import com.bravebex.video.R;
import com.bravebex.video.controls.PlayerVLCControl;
import com.bravebex.video.events.LocalVideoPlayerConfigurationEvent;
import com.bravebex.video.services.data.LocalVideoFileData;
import com.bravebex.video.services.data.LocalVideoFileMetadata;
import com.bravebex.video.services.events.VideoTypeDetectionRequestEvent;
import com.bravebex.video.services.events.VideoTypeDetectionResultEvent;
import com.bravebex.video.services.events.VideoTypeDetectionUserSelectionEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Acts as the volume source for the player controls and receives their play, seek, zoom and mode
 * callbacks, plus lock-mode changes from the lock menu.
 */
public class VideoScene extends ActionsScene implements BasePlayerControlsFragment.IVolumeProvider,
        LocalVideoPlayerControlsFragment.OnLocalVideoPlayerControlsListener, LockModeFragment.onLockModeListener {
    private static final String logTag = VideoScene.class.getSimpleName();
    /**
     * Only getAout compares against these two values.
     */
    public static final int AOUT_AUDIOTRACK = 0;
    public static final int AOUT_OPENSLES = 1;
    /**
     * Used both as the detector's angle setting and as the amount each full scroll step adds to
     * the accumulated angle in the scroll listener.
     */
    public static final float TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE = 12f;
    private final IActionTracker actionTracker;
    private CameraFragment cameraFragment;
    private LockModeFragment lockModeFragment;
    private LocalVideoPlayerControlsFragment playerControlsFragment;
    private TouchpadCircularScrollDetector circularScrollDetector;
    private ViewControl permissionButton;
    private EventBus eventBus = EventBus.getDefault();
    private PlayerVLCControl playerControl = null;
    private boolean rotationLocked = false;
    private boolean hudAvailable = true;
    private boolean actionsEnabled = true;
    private int videoMode = VideoConstants.MODE_VIDEO_2D;
    /**
     * Stays EMPTY until the first detection result arrives; the scroll seek, mode changes and
     * playback all wait for LOADED.
     */
    private int detectionStatus = VideoTypeDetectionResultEvent.STATUS_EMPTY;
    private String videoTitle = null;
    private String videoPath = null;
    private TextboxControl statusTextbox = null;
    /**
     * Theater mode is the starting mode, so a flat video begins rotation-locked inside the theater
     * skybox once applyLockMode runs.
     */
    private LockModeFragment.LockMode lockMode = LockModeFragment.LockMode.THEATER_MODE;
    /**
     * Holds the skybox that was active when the scene was created, so onStop can put it back after
     * this scene swaps skyboxes.
     */
    private SkyboxItem savedSkybox = null;

    public VideoScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {


        super(sceneManager, resourcesManager, soundManager);

        actionTracker = sceneManager.getActionTracker();

        // On recenter, the skybox, and for spherical modes the video display, are turned by the
        // negated yaw axis so they stay lined up with the new forward direction.
        setRecenterListener(new Scene.RecenterListener() {
            @Override
            public void onRecenter() {
                final SkyboxControl skyboxControl = getSceneManager().getSkyboxControl();
                if(skyboxControl != null) {
                    skyboxControl.setPostRotateY((double) -getAxisY());
                }

                if(playerControl != null && isSphericalMode()) {
                    final PlayerDisplayControl displayControl = playerControl.getPlayerDisplayControl();

                    if (displayControl != null) {
                        displayControl.setPostRotateY((double) -getAxisY());
                    }
                }
            }
        });

        // Registers a recenter listener with the same steps as the one above, with the spherical
        // check nested inside the null check.
        setRecenterListener(new Scene.RecenterListener() {
            @Override
            public void onRecenter() {
                    final SkyboxControl skyboxControl = getSceneManager().getSkyboxControl();
                    if(skyboxControl != null) {
                        skyboxControl.setPostRotateY((double) -getAxisY());
                    }

                    if(playerControl != null) {
                        // Only a spherical display is turned to counter the
                        // recentered yaw.
                        if(isSphericalMode()) {
                            final PlayerDisplayControl displayControl = playerControl.getPlayerDisplayControl();

                            if (displayControl != null) {
                                displayControl.setPostRotateY((double) -getAxisY());
                            }
                        }
                    }
            }
        });

    }
    
	/**
	 * HUD is offered only when the QR-controllers preference is off and the event allows it; the
	 * flag is kept even before onCreate, which hands it to the lock menu when it builds it.
	 */
	public void onEvent(LocalVideoPlayerConfigurationEvent event) {
        hudAvailable = !resourcesManager.getProperty("PREFERENCE_QR_CONTROLLERS", false)
                && event.isHUDAvailable();
        // Before onCreate there is no lock menu or player to update, so the stored flag is the
        // only effect.
        if(lockModeFragment != null) {
            lockModeFragment.setHUDAvailable(hudAvailable);
            applyVideoType();
        }
	}

    /**
     * Controls are all built before updateControlsVisibility runs, because that method uses the
     * player, the controls fragment, the status text and the permission button without null
     * checks.
     */
    @Override
	public void onCreate() {
		super.onCreate();
        savedSkybox = sceneManager.getSkybox();

        lockModeFragment = new LockModeFragment(getSceneManager(), resourcesManager, getSoundManager());
        ControlsBuilder.setBaseProperties(lockModeFragment, 2.0f, 9.0f, 0.1f,
                0.5f, 1.0f, 4.0f, 1.0f);
        lockModeFragment.setSortIndex(30);
        lockModeFragment.setAlpha(0f);
        lockModeFragment.setHUDAvailable(hudAvailable);
        lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode);
        lockModeFragment.setModeListener(this);
        // While the lock menu has focus, the player controls stop taking focus, so the two
        // overlapping panels do not both react to the cursor.
        lockModeFragment.setFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                playerControlsFragment.setFocusable(false);
            }

            @Override
            public void onControlUnfocused(Control control) {
                playerControlsFragment.setFocusable(true);
            }
        });
        addControl(lockModeFragment);

        playerControl = new PlayerVLCControl(sceneManager, resourcesManager, soundManager);
        playerControl.setPosition(0, 0, 2);
        playerControl.setSize(0, 11.5f);
        playerControl.setMode(videoMode);
        // Passing -1 makes the helper choose a level from the device's CPU specs.
        final int skipLoopFilterLevel = getSkipLoopFilterLevel(-1);

        final ArrayList<String> options = new ArrayList<String>();
        options.add("--audio-time-stretch");
        options.add("--avcodec-skiploopfilter");
        // The level is passed as a string argument following its option name.
        options.add("" + skipLoopFilterLevel);
        playerControl.setOptions(options);

        final ArrayList<String> mediaOptions = new ArrayList<String>();
        mediaOptions.add(":input-fast-seek");
        playerControl.setMediaOptions(mediaOptions);
        playerControl.setAudioOutput(getAout());
        playerControl.setGlowingVisible(getResourcesManager().getProperty("PREFERENCE_SCREEN_GLOWING", false));
        addControl(playerControl);

        playerControlsFragment = new LocalVideoPlayerControlsFragment(getSceneManager(),
                getResourcesManager(), getSoundManager());
		ControlsBuilder.setBaseProperties(playerControlsFragment, 0, 7f, 0,
                0.5f, 0.0f, 20.8f, 4.55f);
        addControl(playerControlsFragment);
        // An empty or null title, including a metadata title that was null, falls back to the
        // generic video string.
        playerControlsFragment.setTitle(!TextUtils.isEmpty(videoTitle) ?
                videoTitle : getString(R.string.video));
        playerControlsFragment.setListener(this);
        playerControlsFragment.setVolumeProvider(this);

        cameraFragment = new CameraFragment(getSceneManager(), resourcesManager, getSoundManager());
        ControlsBuilder.setBaseProperties(cameraFragment, 30.0f, -30f, 70.0f, 0f, 0f, 30.0f, 30.0f);
        cameraFragment.setAlpha(0);
        cameraFragment.setSortIndex(40);
        addControl(cameraFragment);
        cameraFragment.setFakeParent(new ParentProvider());

        // Starts with the loading text, which stays while detection status is EMPTY because
        // updateControlsVisibility has no case for it.
        statusTextbox = ControlsBuilder.createTextboxControl(0.0f, 0.0f, 0.0f, 0.5f, 0.5f, 0.0f, 1.0f,
                -1, 0, getString(R.string.loading));
        statusTextbox.setTextAutowidth(true);
        statusTextbox.setGravityCenter();
        addControl(statusTextbox);

        circularScrollDetector = new TouchpadCircularScrollDetector(TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE);

        // Circular touchpad scrolling seeks the video once the accumulated angle passes the threshold.
        circularScrollDetector.setScrollListener(new TouchpadCircularScrollDetector.TouchpadCircularScrollListener() {
            // Accumulated angle is an int, so each compound addition of the 12-degree step is cast
            // back to int.
            private int scrolledAngle = 0;
            private float seekThreshold = 30.0f;
            private boolean seeking = false;
            private boolean wasPlaying = false;

            @Override
            public boolean onCircularScroll(float pr) {
                boolean result = false;

                // Only a step that reports full progress, an absolute value within EPS of 1 in
                // either direction, counts; partial steps are ignored.
                final boolean progressIsFull = Math.abs(Math.abs(pr) - 1) < TouchpadGestureDetector.EPS;

                if (progressIsFull) {
                    HLog.d(logTag, "onCircularScroll: " + "prrogress = " + pr);
                    scrolledAngle += TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE;

                    // With 12 degrees per step and a threshold of 30, the first two steps (12, 24)
                    // do nothing and seeking starts on the third (36); it also waits until
                    // detection has finished.
                    if (!seeking && scrolledAngle >= seekThreshold && detectionStatus == VideoTypeDetectionResultEvent.STATUS_LOADED) {
                        seeking = true;

                        // Playback is paused while seeking so onUpdate, which writes the position
                        // only while playing, does not overwrite the scrolled position.
                        if (playerControl.isPlaying()) {
                            wasPlaying = true;
                            playerControl.onPause();
                        }
                    }

                    if(seeking) {
                        // Clockwise or counter-clockwise decides the sign; each step moves the
                        // controls by one unit of the value onUpdate feeds them, the player
                        // position divided by 1000.
                        final int progressStep = (pr > 0 ) ? 1 : -1;

                        playerControlsFragment.setPosition(playerControlsFragment.getPosition() + progressStep);

                        result = true;
                    }
                }

                return result;
            }

            @Override
            public boolean cancel(float pr) {
                boolean result = false;

                // Ending a scroll commits the position shown in the controls to the player and
                // resumes playback only if this scroll paused it.
                if (seeking) {
                    onProgressChanged(playerControlsFragment.getProgress());

                    if(wasPlaying) {
                        playerControl.onPlay();
                    }

                    result = true;
                }

                // Reset runs whether or not a seek happened, so the next gesture must pass the
                // threshold again.
                resetState();

                return result;
            }

            private void resetState() {
                scrolledAngle = 0;
                seeking = false;
                wasPlaying = false;
            }
        });

        permissionButton = new ViewControl(resourcesManager);
        // Placed just below the scene centre, slightly toward the viewer; it stays transparent
        // until updateControlsVisibility finds the storage permission missing.
        ControlsBuilder.setBaseProperties(permissionButton, getWidth() / 2.0f, getHeight() / 2.0f + 1.5f, -1.0f,
                0.5f, 0.5f, 6.0f, 1.2f);
        permissionButton.setFixedSize(6.0f, 1.2f);
        permissionButton.setLayoutId(R.layout.permissions_require_button);
        permissionButton.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                final TextView title = (TextView) permissionButton.findViewById(R.id.title);
                title.setText(resourcesManager.getString(R.string.permission_require_button));
            }
        });
        permissionButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                permissionButton.setTargetScale(1.1f);
            }

            @Override
            public void onControlUnfocused(Control control) {
                permissionButton.setTargetScale(1.0f);
            }
        });
        permissionButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // The request is only posted; the scene reacts when an ActivityStatusEvent reports
                // it back in the foreground.
                eventBus.post(new PermissionsRequestEvent());
            }
        });
        permissionButton.setAlpha(0);
        addControl(permissionButton);

        // Applies the permission state and the current detection status before any result arrives.
        updateControlsVisibility();

        // Registration has to come before the request below so this scene is listening when the
        // result event is posted.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        // Without the permission no request is sent here; the ActivityStatusEvent handler sends it
        // later.
        if (hasStoragePermission())
            eventBus.post(new VideoTypeDetectionRequestEvent(videoPath, 256, 256));
	}

	/**
	 * With a negative input the level comes from the CPU specs; for example a quad-core chip
	 * reporting 1000 MHz and 800 bogoMIPS fails both faster checks and gets 3. When specs are
	 * unavailable the negative input is returned as is. A non-negative input above 4 becomes 3,
	 * and 0 to 4 pass through.
	 */
	private static int getSkipLoopFilterLevel(int defaultValue) {
        int value = defaultValue;

		if (value < 0) {
        	final VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();

			if (m == null)
				return value;

            if ((m.hasArmV6 && !(m.hasArmV7)) || m.hasMips)
				value = 4;
			else if (m.frequency >= 1200
						&& m.processors > 2)
				value = 1;
			else if (m.bogoMIPS >= 1200
						&& m.processors > 2) {
				value = 1;
                HLog.d(logTag, "Used bogoMIPS due to lack of frequency info");
            } else
				value = 3;
		} else if (value > 4)
				value = 3;

		return value;
	}


	/**
	 * Returns the OpenSL ES output name only when the device reports OPENSLES; AUDIOTRACK, any
	 * other result and null all give the AudioTrack name, since value stays -1 or becomes
	 * AOUT_AUDIOTRACK.
	 */
	public static String getAout() {
    	int value = -1;
		final HWDecoderUtil.AudioOutput hwaout = HWDecoderUtil.getAudioOutputFromDevice();

		if (hwaout == HWDecoderUtil.AudioOutput.AUDIOTRACK
		 || hwaout == HWDecoderUtil.AudioOutput.OPENSLES
  		)
		{
            value = hwaout == HWDecoderUtil.AudioOutput.OPENSLES ? AOUT_OPENSLES : AOUT_AUDIOTRACK;
		}

        return (value == AOUT_OPENSLES) ? "opensles_android" : "android_audiotrack";
    }


    /**
     * Reapplies the lock mode on each start, which also sets rotation ranges, skybox and camera
     * visibility.
     */
    @Override
    public void onStart() {
        super.onStart();

        applyLockMode();

        // Camera setup is skipped when the QR-controllers preference is on.
        if (!resourcesManager.getProperty("PREFERENCE_QR_CONTROLLERS", false)) {
            cameraFragment.initCamera();
        }
    }

    /**
     * Copies player state into the controls each frame; durations and positions are divided by
     * 1000 before display.
     */
    @Override
    public void onUpdate(long deltaMillis) {
        if (playerControl != null) {
            final boolean nowPlaying = playerControl.isPlaying();
            final long duration = playerControl.getDuration();
            final long position = playerControl.getPosition();

            if(playerControlsFragment != null) {
                playerControlsFragment.setPlaying(nowPlaying);

                // While paused the duration and position are left alone, which keeps a touchpad
                // seek in progress from being reset.
                if (nowPlaying) {
                    playerControlsFragment.setDuration(duration / 1000);
                    playerControlsFragment.setPosition(position / 1000);
                }
            }
        }

        if(cameraFragment != null) {
            if(cameraFragment.isStarted())
                cameraFragment.updateDisplay();
        }

        super.onUpdate(deltaMillis);
    }

    /**
     * Sets head-rotation ranges from the video mode, lock mode and rotation lock; first=true keeps
     * the current yaw axis, while false re-anchors it to the head's current yaw from euler[1].
     */
    private void updateRotationRanges(boolean first) {
        if (isSphericalMode()) {
            // Spherical videos allow full yaw and roll and pitch limited to 1.5707964 (π/2), with
            // pitch and roll axes reset.
            setRanges(PI2, 1.5707964f, PI2);
            setAxisX(0);
            setAxisZ(0);

            final float[] euler = getEuler();

            if (!first && euler != null) {
                setAxisY(euler[1]);
            }

            // HUD mode narrows spherical rotation further, or freezes it completely when rotation
            // is locked.
            if (lockMode == LockModeFragment.LockMode.HUD_MODE) {
                if (!rotationLocked)
                    setRanges(1.5707964f, 1.0471976f, PI2);
                else
                    setRanges(0, 0, 0);
            }
        } else {
            // A flat video drops any yaw offset a spherical mode left on the display.
            if (playerControl != null) {
                final PlayerDisplayControl displayControl = playerControl.getPlayerDisplayControl();

                if (displayControl != null) {
                    displayControl.setPostRotateY(0);
                }
            }

            // In theater mode the skybox is counter-rotated by the current axes so the room keeps
            // its place.
            if (lockMode == LockModeFragment.LockMode.THEATER_MODE) {
                setRanges(PI2, PI2, PI2);

                final SkyboxControl skyboxControl = getSceneManager().getSkyboxControl();

                if(skyboxControl != null) {
                    skyboxControl.setPostRotateX((double) getAxisX());
                    skyboxControl.setPostRotateY(-(double) getAxisY());
                    skyboxControl.setPostRotateZ(-(double) getAxisZ());
                }
            } else {
                if (rotationLocked) {
                    setRanges(0, 0, 0);
                    setAxisX(0);
                    setAxisZ(0);
                } else {
                    setRanges(PI2, 1.5707964f, PI2);
                    setAxisX(0);
                    setAxisZ(0);
                }
            }
        }

        // Controls and cursor actions are shown only while rotation is free.
        setControlsEnabled(!rotationLocked);
    }

	@Override
	public void setActionsEnabled(boolean enabled) {
		super.setActionsEnabled(enabled);

        // The controls fragment follows the actions bar's visibility.
        playerControlsFragment.setVisible(enabled);
	}

	/**
	 * Any click the base class does not handle is consumed here once the storage permission is
	 * granted; without it the click is reported unhandled.
	 */
	@Override
	public boolean onClick(@Nullable Control control) {
		if (!super.onClick(control)) {
            if(!hasStoragePermission()) {
                return false;
            }

            // Lock mode is left on click, HUD mode toggles controls, hidden controls with free
            // rotation come back, and otherwise the click toggles rotation lock.
            if (lockMode == LockModeFragment.LockMode.LOCK_MODE) {
                onChangeLockMode(LockModeFragment.LockMode.NORMAL_MODE);
            } else if (lockMode == LockModeFragment.LockMode.HUD_MODE) {
                setControlsEnabled(!actionsEnabled);
            } else if (!actionsEnabled && !rotationLocked) {
                setControlsEnabled(true);
            } else {
                final float[] euler = getEuler();

                // The toggle happens only when pitch is at or above -1.0471976; looking further
                // down is handled in fixRotate instead.
                if (euler != null && euler[0] >= -1.0471976f) {
                    rotationLocked = !rotationLocked;
                    updateRotationRanges(false);
                }
            }
		}

		return true;
	}

    @Override
    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control control) {
        final int source = touchInfo.getSource();

        // Volume keys are left to the base handling, but the controls' volume readout is refreshed
        // from the player first.
        if(source == TouchInfo.SOURCE_VOLUME_DOWN
                || source == TouchInfo.SOURCE_VOLUME_UP) {
            playerControlsFragment.setVolume(getVolume());

        } else if(source == TouchInfo.SOURCE_HOME) {
            // Home press pauses playback and is consumed; its release goes through the normal
            // chain.
            if(touchInfo.getAction() == TouchInfo.ACTION_DOWN) {
                try {
                    if(playerControl !=  null) {
                        playerControl.onPause();
                    }
                } catch(Exception error) {
                    HLog.e(logTag, error);
                }
                return true;
            }
        }

        // The circular scroll detector gets first claim on every other touch; the base scene sees
        // it only if the detector returns false.
        return circularScrollDetector.onTouchEvent(touchInfo, control) || super.onTouchEvent(touchInfo, control);
    }

    @Override
	protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return actions;
    }

    @Override
    public void onActionClicked(int actionId) {
    	super.onActionClicked(actionId);
    	switch (actionId) {
	        case 0:
                onBack();
	            break;
    	}
    }

	@Override
	public boolean isCursorVisible() {
		// Cursor shows only when rotation is free and controls are enabled.
		return !rotationLocked && actionsEnabled;
	}

	@Override
	public void onDestroy() {
        if(eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
		super.onDestroy();
	}

    /**
     * Unregistration is wrapped so a failure is logged and the camera release and skybox restore
     * still run.
     */
    @Override
    public void onStop() {
        try {
            eventBus.unregister(this);
        } catch(Exception error) {
            error.printStackTrace();
        }

        cameraFragment.release();
        // Puts back the skybox captured in onCreate.
        sceneManager.setSkybox(savedSkybox);
        super.onStop();
    }

    /**
     * Uses the metadata title when metadata exists, otherwise a generic video title; only the
     * stored path and title change, so it has effect when called before onCreate.
     */
    public void onVideoSelected(LocalVideoFileData descriptor) {
        final LocalVideoFileMetadata metadata = descriptor.getMetadata();
        final String title = metadata != null ? metadata.getTitle() : getString(R.string.video_video);

        setVideoFile(descriptor.getPath(), title);
    }

    @Override
    public void onChangeLockMode(LockModeFragment.LockMode newMode) {
        // Reselecting the current mode does nothing.
        if (lockMode != newMode) {
            lockMode = newMode;
            applyLockMode();
        }
    }

    /**
     * Sets rotation lock for the current lock mode and then calls changeVideoMode with the
     * unchanged mode, which refreshes rotation ranges and skybox without posting a selection
     * event.
     */
    private void applyLockMode() {
        switch (lockMode) {
            case THEATER_MODE:
                // Theater mode locks rotation only for flat video; spherical videos keep whatever
                // lock state they had.
                if (!isSphericalMode()) {
                    rotationLocked = true;
                }

                changeVideoMode(videoMode);
                break;
            case HUD_MODE:
                cameraFragment.showAndStart();
                rotationLocked = false;

                changeVideoMode(videoMode);
                break;
            case LOCK_MODE:
                rotationLocked = true;

                changeVideoMode(videoMode);
                break;
            case NORMAL_MODE:
                rotationLocked = false;

                changeVideoMode(videoMode);
                setControlsEnabled(true);
                break;
        }

        // The camera runs only in HUD mode; every other mode hides and stops it.
        if(lockMode != LockModeFragment.LockMode.HUD_MODE) {
            cameraFragment.hideAndStop();
        }
    }

    /**
     * Hiding also makes the lock menu transparent; showing does not restore it, which is left to
     * the menu's own show call.
     */
    private void setControlsEnabled(boolean enabled) {
        actionsEnabled = enabled;
        setActionsEnabled(enabled);
        setRecenterVisible(enabled);

        if (playerControlsFragment != null)
            playerControlsFragment.setVisible(enabled);

        if (lockModeFragment != null && !enabled)
            lockModeFragment.setAlpha(0);
    }

	public void setVideoFile(String filePath, String videoTitle) {
        this.videoTitle = videoTitle;
		this.videoPath = filePath;
	}

    /**
     * Starts playback at most once: it needs a path, a finished detection and a player that has
     * not yet loaded a file. Visibility is refreshed even when nothing starts.
     */
    private void playPendingFile() {
        if (playerControl != null
         && !TextUtils.isEmpty(videoPath)
         && detectionStatus == VideoTypeDetectionResultEvent.STATUS_LOADED
         && !playerControl.isLoaded()
        ) {
           playerControl.playFile(videoPath);
        }

        updateControlsVisibility();
    }

    /**
     * Missing storage permission hides the player and controls, shows the permission text and
     * button, and skips all mode handling until permission arrives.
     */
    private void updateControlsVisibility() {
        if (!hasStoragePermission()) {
            playerControl.setAlpha(0);
            playerControlsFragment.setAlpha(0);
            statusTextbox.setText(resourcesManager.getString(R.string.permission_required));
            statusTextbox.setTargetAlpha(1);

            permissionButton.setAlpha(1);
            return;
        }

        playerControl.setAlpha(1);
        playerControlsFragment.setAlpha(1);
        permissionButton.setAlpha(0);

        // Detection status: 0 - in progress, 1 - done, 2 - failed.
        switch (detectionStatus) {
            case VideoTypeDetectionResultEvent.STATUS_LOADING:
                statusTextbox.setText(getString(R.string.video_recognition_process));
                statusTextbox.setTargetAlpha(1);
                break;
            case VideoTypeDetectionResultEvent.STATUS_LOADED:
                statusTextbox.setTargetAlpha(0);
                // A finished detection applies the lock mode, which sets rotation lock and ranges
                // for the detected video mode.
                applyLockMode();
                break;
            case VideoTypeDetectionResultEvent.STATUS_FAILED:
                statusTextbox.setTargetAlpha(0);
                break;
        }

        // Reapplies the video type and sets ranges without re-anchoring yaw, then the skybox.
        if (playerControl != null) {
            applyVideoType();

            updateRotationRanges(true);
            updateSkybox();
        }

        if (playerControlsFragment != null)
            playerControlsFragment.setMode(videoMode);
    }

    /**
     * Each mode also picks the lock menu variant: flat and 3D modes get the regular menu, the 360,
     * 180 and 270 families get their own; H variants use player mode 2 and V variants mode 1.
     */
    private void applyVideoType() {
        if (playerControl != null) {
            // Maps the selected video mode to the display's projection type and stereo layout.
            switch (videoMode) {
                case VideoConstants.MODE_VIDEO_2D:
                    playerControl.setVideoType(0);
                    playerControl.setMode(0);
                    lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_360:
                    playerControl.setVideoType(2);
                    playerControl.setMode(0);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_H3D:
                    playerControl.setVideoType(1);
                    playerControl.setMode(2);
                    lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_V3D:
                    playerControl.setVideoType(1);
                    playerControl.setMode(1);
                    lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_V360:
                    playerControl.setVideoType(2);
                    playerControl.setMode(1);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_180:
                    playerControl.setVideoType(3);
                    playerControl.setMode(0);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_270:
                    playerControl.setVideoType(4);
                    playerControl.setMode(0);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_H360:
                    playerControl.setVideoType(2);
                    playerControl.setMode(2);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_H180:
                    playerControl.setVideoType(3);
                    playerControl.setMode(2);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_V180:
                    playerControl.setVideoType(3);
                    playerControl.setMode(1);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_H270:
                    playerControl.setVideoType(4);
                    playerControl.setMode(2);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode);
                    break;
                case VideoConstants.MODE_VIDEO_V270:
                    playerControl.setVideoType(4);
                    playerControl.setMode(1);
                    lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode);
                    break;
            }

            // Runs even when the mode matches no case, leaving the player's type unchanged.
            updateRotationRanges(true);
        }

        if (playerControlsFragment != null)
            playerControlsFragment.setMode(videoMode);
    }

    @Override
    public void onLockClicked() {
        // Shows the lock menu only if it is not already visible.
        if (!lockModeFragment.isVisible()) {
            lockModeFragment.show();
        }
    }

    /**
     * The camera view's parent follows the head rotation, with yaw and roll negated, so the camera
     * feed stays in place in the scene.
     */
    @Override
    protected void fixRotate(float[] headRotation) {
        super.fixRotate(headRotation);

        cameraFragment.getFakeParent().setPreRotateX((double) headRotation[0]);
        cameraFragment.getFakeParent().setPreRotateY((double) -headRotation[1]);
        cameraFragment.getFakeParent().setPreRotateZ((double) -headRotation[2]);

        // With autoclick on, looking below -1.0471976 pitch while controls are hidden or rotation
        // is locked frees rotation and re-anchors yaw, since clicks in that pitch range never
        // toggle the lock.
        if (sceneManager.isAutoclickEnabled() && (!actionsEnabled || rotationLocked) && headRotation[0] < -1.0471976f) {
            rotationLocked = false;
            updateRotationRanges(false);
        }
    }

    @Override
    public void onProgressChanged(double progress) {
        if (playerControl != null) {
            playerControl.updateStreamPosition(progress);
        }
    }

    @Override
    public void onPlayPauseClicked() {
        if (playerControl != null) {
            playerControl.onPlayOrPause();
        }
    }

    /**
     * Opens the mode picker as a dialogue starting at the current mode; a choice goes through
     * changeVideoMode and then a full visibility refresh.
     */
    @Override
    public void onModeClicked() {
        final ModeSelectionScene modeSelectionScene = new ModeSelectionScene(getSceneManager(),
                getResourcesManager(), getSoundManager());
        modeSelectionScene.setCurrentMode(videoMode);
        modeSelectionScene.setModeSelectionChangedListener(new ModeSelectionScene.OnModeSelectionChangedListener() {
            @Override
            public void onModeSelectionChanged(int newMode) {
                changeVideoMode(newMode);
                updateControlsVisibility();
            }
        });
        showDialogue(modeSelectionScene, true);
    }

    /**
     * A new mode is accepted only after detection has finished; it is then posted with the path as
     * the user's selection and applied. A same mode, or one chosen before detection ends, only
     * refreshes rotation ranges with yaw re-anchored.
     */
    private void changeVideoMode(int newMode) {
        if (videoMode != newMode && detectionStatus == VideoTypeDetectionResultEvent.STATUS_LOADED) {
            videoMode = newMode;
            eventBus.post(new VideoTypeDetectionUserSelectionEvent(videoPath, videoMode));
            applyVideoType();
        } else {
            updateRotationRanges(false);
        }

        updateSkybox();
    }

    /**
     * Theater mode with flat video uses the skybox titled "Theater"; if several share that title
     * the last one in the list wins, and if none does the skybox becomes null. Every other case
     * sets no skybox.
     */
    private void updateSkybox() {
        final SceneManager sceneManager = getSceneManager();

        boolean needSkybox = lockMode == LockModeFragment.LockMode.THEATER_MODE;

        if (needSkybox && !isSphericalMode()) {
            SkyboxItem defaultSkybox = null;

            for (SkyboxItem s : resourcesManager.getSkyboxList()) {
                if (s != null && s.getTitle()!=null) {
                    if (s.getTitle().equals("Theater")) {
                        defaultSkybox = s;
                    }
                }
            }

            sceneManager.setSkybox(defaultSkybox);
        } else {
            sceneManager.setSkybox(null);
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(resourcesManager.getContext(),
                permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public float getVolume() {
        // Reports 0 until the player exists.
        return playerControl != null ? playerControl.getVolume() : 0;
    }

    @Override
    public void onVolumeChanged(float newVolume) {
        if (playerControl != null) {
            playerControl.setVolume(newVolume);
        }
    }

    @Override
    public void onZoomChanged(float newZoom) {
        playerControl.setZoom(newZoom);
    }

    /**
     * The mode in the event may be null, in which case the current mode is kept; the status is
     * stored before the failure fallback below may override it.
     */
    public void onEvent(VideoTypeDetectionResultEvent event) {
        if (HLog.isAvailable()) {
            HLog.d("video type detection request with status " + event.getStatus() + " mode: " + event.getMode());
        }

        detectionStatus = event.getStatus();
        if (event.getMode() != null)
            videoMode = event.getMode();

        // A failed detection falls back to the regular mode and plays anyway.
        if (detectionStatus == VideoTypeDetectionResultEvent.STATUS_FAILED) {
            videoMode = VideoConstants.MODE_VIDEO_2D;
            detectionStatus = VideoTypeDetectionResultEvent.STATUS_LOADED;
        }

        // Tries to start playback and refreshes visibility with the new status.
        playPendingFile();
    }

    /**
     * Repeats the detection request when the app comes back to the foreground with permission and
     * no detection yet, which covers permission granted after the scene was created.
     */
    public void onEvent(ActivityStatusEvent event) {
        if (event.isForeground() && hasStoragePermission() && detectionStatus == VideoTypeDetectionResultEvent.STATUS_EMPTY) {
            eventBus.post(new VideoTypeDetectionRequestEvent(videoPath, 256, 256));
        }
    }


    /**
     * True for the 360, 180 and 270 families including their H and V variants; 2D, H3D and V3D
     * count as flat.
     */
    private boolean isSphericalMode() {
        return videoMode == VideoConstants.MODE_VIDEO_360 ||
                videoMode == VideoConstants.MODE_VIDEO_V360 ||
                videoMode == VideoConstants.MODE_VIDEO_H360 ||
                videoMode == VideoConstants.MODE_VIDEO_270 ||
                videoMode == VideoConstants.MODE_VIDEO_180 ||
                videoMode == VideoConstants.MODE_VIDEO_H270 ||
                videoMode == VideoConstants.MODE_VIDEO_H180 ||
                videoMode == VideoConstants.MODE_VIDEO_V270 ||
                videoMode == VideoConstants.MODE_VIDEO_V180;
    }
}
