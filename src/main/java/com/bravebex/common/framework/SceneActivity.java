/*
 * Hosts a stereo VR view whose renderer forwards each new frame, eye draw and surface event to a
 * SceneManager. Screen taps, the Cardboard trigger, magnet pulses and headphone buttons all end in
 * SceneManager.onClick. onCreate builds the sound, scene and resources managers, the layout, the
 * controller wiring and, when enabled, a QR-controller AR session; the lifecycle methods then
 * pause, resume and tear these down in step. Between onStart and onStop the activity is registered
 * on the default EventBus, through which other code adds or queries tagged views, toggles the
 * magnet, reports controller availability, posts notifications and asks the activity to finish.
 */
package com.bravebex.common.framework;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravebex.common.R;
import com.bravebex.common.events.ActivityStatusEvent;
import com.bravebex.common.events.ControllerEvent;
import com.bravebex.common.events.FinishSceneActivityEvent;
import com.bravebex.common.events.HeadphoneButtonEvent;
import com.bravebex.common.events.MagnetEnablingEvent;
import com.bravebex.common.events.MagnetEvent;
import com.bravebex.common.events.NotificationEvent;
import com.bravebex.common.events.ViewEvent;
import com.bravebex.common.events.ViewResultEvent;
import com.bravebex.common.logging.IActionTracker;
import com.bravebex.common.receivers.OnHeadphoneReceiver;
import com.bravebex.common.utils.HLog;
import com.bravebex.common.widget.CustomWebView;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.vuforia.State;

import de.greenrobot.event.EventBus;

import in.bravebex.vuforia.BravebexController;
import in.bravebex.vuforia.QRController;
import in.bravebex.vuforia.RealControllerV1;
import in.bravebex.vuforia.RealControllerV2;
import in.bravebex.vuforia.TrackersLoader;
import in.bravebex.vuforia.VuforiaSession;
import in.bravebex.vuforia.VuforiaSessionException;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;

public class SceneActivity extends GvrActivity {
    private static final String CARDBOARD_SETTINGS_PKG_NAME = "com.google.samples.apps.cardboarddemo";
    /**
     * Near and far clip distances for the perspective matrix built for each eye in onDrawEye.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 300f;
    private static final String TAG = SceneActivity.class.getSimpleName();
    /**
     * This activity is subscribed only between onStart and onStop, so the onEvent handlers below
     * do not run while it is stopped.
     */
    protected EventBus eventBus = EventBus.getDefault();
    private SoundManager soundManager = null;
    private SceneManager sceneManager = null;
    private ResourcesManager resourcesManager = null;
    private RelativeLayout layout = null;
    private ControllerManager controllerManager = null;
    private Controller controller = null;
    private ControllerEventsManager controllerEventsManager = null;
    private VuforiaSession vuforiaAppSession = null;
    private ComponentName mediaButtonEventReceiver = null;

    /**
     * Updated from ControllerEvent; while true, onResume, setMagnetEnabled and the ControllerEvent
     * handler do not start the magnet sensor.
     */
    private boolean isControllerAvailable = false;
    /**
     * Decided once in onCreate; every later use of vuforiaAppSession is guarded by this flag, and
     * the session is created only when it is true.
     */
    private boolean usingQRControllers = false;
    private final IActionTracker actionTracker;

    /**
     * Read in onCreate after super.onCreate, so a subclass must set it before that point for QR
     * controllers to be enabled.
     */
    protected String vuforiaLicenseKey = null;

    public SceneActivity(IActionTracker actionTracker) {
        this.actionTracker = actionTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        soundManager = new SoundManager();
        sceneManager = new SceneManager(actionTracker);
        // Also serves as the property store for the QR-controller and magnet preferences read
        // below.
        resourcesManager = new ResourcesManager(this.getApplicationContext());
        sceneManager.setResourceManager(resourcesManager);

        layout = new RelativeLayout(this);
        layout.setKeepScreenOn(true);

        final GvrView gvrView = new GvrView(this);
        gvrView.setRenderer(new GvrView.StereoRenderer() {
            // Reused every frame: headView receives the 4x4 head matrix (16 floats) and euler the
            // three head angles, both overwritten before being passed to the scene manager.
            private final float[] headView = new float[16];
            private float[] euler = new float[3];

            public void onNewFrame(final HeadTransform headTransform) {
                headTransform.getHeadView(headView, 0);
                headTransform.getEulerAngles(euler, 0);

                // Copied to a local because the renderer callbacks run on the GL thread while
                // onDestroy sets sceneManager to null; the null check and the call then use the
                // same reference.
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onNewFrame(headView, euler);
            }

            public void onDrawEye(final Eye eye) {
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onDrawEye(eye.getType(), eye.getEyeView(), eye.getPerspective(Z_NEAR, Z_FAR));
            }

            public void onFinishFrame(final Viewport viewport) {
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onFinishFrame();
            }

            public void onSurfaceChanged(final int width, final int height) {
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onSurfaceChanged(width, height);
            }

            public void onSurfaceCreated(final EGLConfig eglConfig) {
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onSurfaceCreated(eglConfig);
            }

            public void onRendererShutdown() {
                final SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) currentSceneManager.onRendererShutdown();
            }
        });
        // The GvrView is the first child of layout; web views added by ViewEvent are later
        // inserted at index 0, behind it.
        layout.addView(gvrView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(layout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (gvrView.setAsyncReprojectionEnabled(true))
            // Sustained performance mode is only turned on when async reprojection is available.
            AndroidCompat.setSustainedPerformanceMode(this, true);

        setGvrView(gvrView, false);
        gvrView.setOnCloseButtonListener(new Runnable() {
            @Override
            public void run() {
                actionCloseApp();
            }
        });

        // Every touch is consumed, and only the finger lift counts, so one tap produces exactly
        // one onClick.
        gvrView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SceneManager currentSceneManager = sceneManager;
                if (currentSceneManager != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            currentSceneManager.onClick();
                            break;
                    }
                }

                return true;
            }
        });

        // QR controllers need a license key; without one no session is created.
        usingQRControllers = resourcesManager.getProperty("PREFERENCE_QR_CONTROLLERS", false)
                && !TextUtils.isEmpty(vuforiaLicenseKey);
        // The session is stored in vuforiaAppSession before initAR, because the completion
        // callback calls startAR through that field.
        if(usingQRControllers) {
            vuforiaAppSession = createVuforiaSession();

            vuforiaAppSession.addQRController(Arrays.<QRController>asList(new RealControllerV1(), new RealControllerV2(), new BravebexController()));
            sceneManager.setVuforiaSession(vuforiaAppSession);
            vuforiaAppSession.initAR();
        }
        // Each eye is offset by half the interpupillary distance; an IPD of 0.064 gives 0.032.
        sceneManager.setHalfInterpupillaryDistance(gvrView.getInterpupillaryDistance()/2);

        // The events manager must exist first, since it is both the ControllerManager's listener
        // and the controller's event listener; it then receives the controller back through
        // setController.
        controllerEventsManager = new ControllerEventsManager(sceneManager, gvrView);
        controllerManager = new ControllerManager(this, controllerEventsManager);
        controller = controllerManager.getController();
        controller.setEventListener(controllerEventsManager);

        controllerEventsManager.setController(controller);
        sceneManager.setControllerEventsManager(controllerEventsManager);

        // Kept in a field so onDestroy can unregister the same component.
        mediaButtonEventReceiver = new ComponentName(this, OnHeadphoneReceiver.class);
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null) audio.registerMediaButtonEventReceiver(mediaButtonEventReceiver);

        ImageView cameraToggleButton = new ImageView(this.getApplicationContext());
        cameraToggleButton.setImageResource(R.drawable.icon_stereo_mono_switch);
        cameraToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isStereo = gvrView.getStereoModeEnabled();
                gvrView.setStereoModeEnabled(!isStereo);
            }
        });

        // Dimensions come back as float pixels; rounding gives whole pixels, for example 47.6
        // becomes 48.
        final int buttonSize = Math.round(getResources().getDimension(R.dimen.scene_activity_button_size));
        final int buttonMargins = Math.round(getResources().getDimension(R.dimen.scene_activity_button_margins));

        // The content view's first child is the layout set above, so the toggle button sits over
        // the GvrView, pinned to the bottom-left corner with the given margins.
        final RelativeLayout relativeLayout = ((RelativeLayout)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(buttonMargins, 0, 0, buttonMargins);

        relativeLayout.addView(cameraToggleButton, layoutParams);
    }

    /**
     * Loads tracker configuration from controllers.xml and logs each initialization outcome as a
     * Use_QRController action whose result is Success or Failed, with the error message added on
     * failure.
     */
    private VuforiaSession createVuforiaSession() {
        TrackersLoader configurationLoader = new TrackersLoader("controllers.xml");
        VuforiaSession vuforiaSession = new VuforiaSession(this, configurationLoader, vuforiaLicenseKey);
        vuforiaSession.setVuforiaSessionListener(new VuforiaSession.VuforiaSessionListener() {
            @Override
            public void onInitVuforiaFailure(VuforiaSessionException e) {
                HLog.e(TAG, e.getString());
                Bundle params = new Bundle();
                params.putString("message", e.getString());
                params.putString("result", "Failed");
                actionTracker.logAction("Use_QRController", params);
            }

            @Override
            public void onInitVuforiaComplete() {
                Bundle params = new Bundle();
                // startAR failure is logged, not thrown; either way exactly one Use_QRController
                // action is recorded.
                if (usingQRControllers) {
                    try {
                        vuforiaAppSession.startAR(0);
                        params.putString("result", "Success");
                    } catch (VuforiaSessionException e) {
                        HLog.e(TAG, e.getString());
                        params.putString("message", e.getString());
                        params.putString("result", "Failed");
                    }
                    actionTracker.logAction("Use_QRController", params);
                }
            }

            @Override
            public void onVuforiaUpdate(State state) {

            }
        });

        return vuforiaSession;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        HLog.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
        if(usingQRControllers) {
            vuforiaAppSession.onConfigurationChanged();
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    @Override
    protected void onResume() {
        super.onResume();

        soundManager.resumeSounds();
        // Posted sticky so subscribers that register later still see the latest status; onPause
        // posts false.
        eventBus.postSticky(new ActivityStatusEvent(true));

        // Moves the SDK's settings button from the top to the bottom of its parent; the cast
        // requires that parent to be a RelativeLayout.
        final View uiSettingsButton = findViewById(com.google.vr.cardboard.R.id.ui_settings_button);
        if (uiSettingsButton != null) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) uiSettingsButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        try {
            if(usingQRControllers) {
                vuforiaAppSession.resumeAR();
            }
        } catch (VuforiaSessionException e) {
            HLog.e(TAG, e.getString());
        }

        final View uiAlignmentMarker = this.findViewById(com.google.vr.cardboard.R.id.ui_alignment_marker);
        if (uiAlignmentMarker != null)
            uiAlignmentMarker.setVisibility(View.GONE);

        sceneManager.onResume();

        // Magnet clicks are listened for only when no hand controller is connected and the magnet
        // preference is on; onPause stops the sensor unconditionally.
        if (!isControllerAvailable && isMagnetEnabled())
            MagnetSensorFactory.start(this);
    }

    @Override
    protected void onPause() {
        // Stopped first so no magnet click reaches the scene manager after it is paused.
        MagnetSensorFactory.stop();
        eventBus.postSticky(new ActivityStatusEvent(false));
        sceneManager.onPause();
        soundManager.pauseAllSounds();

        try {
            if(usingQRControllers) {
                vuforiaAppSession.pauseAR();
            }
        } catch (VuforiaSessionException e) {
            HLog.e(TAG, e.getString());
        }

        // An exception from the base pause is printed and not rethrown.
        try {
            super.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if(usingQRControllers) {
                vuforiaAppSession.stopAR();
            }
        } catch (VuforiaSessionException e) {
            HLog.e(TAG, e.getString());
        }

        // Each manager is dismissed and then nulled; the renderer callbacks check sceneManager for
        // null, so frames arriving after this are skipped.
        resourcesManager.dismiss();
        resourcesManager = null;
        soundManager.dismiss();
        soundManager = null;
        sceneManager.removeAllScenes();
        sceneManager = null;

        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null)
            audio.unregisterMediaButtonEventReceiver(mediaButtonEventReceiver);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Guarded so a repeated onStart registers only once; any failure is logged, not
            // rethrown.
            if (!eventBus.isRegistered(this)) eventBus.register(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            HLog.e(TAG, ex.toString());
        }

        HLog.d(TAG, "onStart");
        // Paired with controllerManager.stop in onStop.
        controllerManager.start();
    }

    @Override
    protected void onStop() {
        HLog.d(TAG, "onStop");
        controllerManager.stop();
        try {
            if (eventBus.isRegistered(this)) eventBus.unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            HLog.e(TAG, ex.toString());
        }

        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        actionCloseApp();
    }

    /**
     * Launching home and finishing sit in separate try blocks, so finish still runs if the home
     * intent fails.
     */
    protected void actionCloseApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }

        try {
            finish();
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }
    }

    /**
     * Called when the Cardboard trigger is pulled.
     */
    @Override
    public void onCardboardTrigger() {
        super.onCardboardTrigger();

        // Trigger pulls reach the scene the same way as taps, magnet pulses and headphone presses.
        sceneManager.onClick();
    }

    public boolean isMagnetEnabled() {
        return resourcesManager.getProperty("PREFERENCE_MAGNET_CLICK", false);
    }

    /**
     * Writes the preference only on change. Enabling starts the sensor only if no controller is
     * connected and the scene manager is resumed, otherwise onResume starts it later; disabling
     * stops it at once.
     */
    public void setMagnetEnabled(final boolean magnetEnabled) {
        final boolean currentMagnetEnabled = isMagnetEnabled();

        if (currentMagnetEnabled != magnetEnabled) {
            resourcesManager.setProperty("PREFERENCE_MAGNET_CLICK", magnetEnabled);

            if (!isControllerAvailable && magnetEnabled && sceneManager.isResumed())
                MagnetSensorFactory.start(this);
            else if (!magnetEnabled)
                MagnetSensorFactory.stop();
        }
    }

    /**
     * Runs on the main thread because it changes views, which are addressed by tag: ADD creates a
     * hidden, non-touch-focusable web view behind the GvrView, REMOVE drops the tagged view,
     * FIND_BY_TAG posts a ViewResultEvent carrying the view or null, and SET_VISIBILITY applies
     * only if a view is found. Errors are logged, not rethrown.
     */
    public void onEventMainThread(final ViewEvent event) {
        try {
            switch (event.command) {
                case ViewEvent.COMMAND_ADD_WEBVIEW: {
                		CustomWebView myWebView = new CustomWebView( this );
                		myWebView.setFocusable( true );
                		// Its child views never take focus; focus stays with the web view itself.
                		myWebView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                		myWebView.setFocusableInTouchMode( false );
                		myWebView.setVisibility( View.GONE );
                		myWebView.setTag( event.tag );

                        // Index 0 draws the web view beneath the GvrView.
                        layout.addView(myWebView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                }
                break;
                case ViewEvent.COMMAND_REMOVE: {
                    layout.removeView(layout.findViewWithTag(event.tag));
                    }
                    break;
                case ViewEvent.COMMAND_FIND_BY_TAG:
                    final View view = layout.findViewWithTag(event.tag);
                    eventBus.post(new ViewResultEvent(view, event.tag));
                    break;
                case ViewEvent.COMMAND_SET_VISIBILITY:
                    final View v = layout.findViewWithTag(event.tag);
                    if(v != null) {
                        v.setVisibility(event.visibility);
                    }
                    break;
            }
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    /**
     * Each magnet pulse counts as one click.
     */
    public void onEvent(final MagnetEvent event) {
        sceneManager.onClick();
    }

    public void onEvent(final MagnetEnablingEvent event) {
        setMagnetEnabled(event.isEnabled());
    }

    /**
     * Acts only when availability changes; only a disconnect can start the sensor here, and only
     * if the magnet is enabled and the scene is resumed.
     */
    public void onEvent(final ControllerEvent event) {
        final boolean newControllerAvailable = event.isAvailable();

        if (isControllerAvailable != newControllerAvailable) {
            isControllerAvailable = newControllerAvailable;

            if (!isControllerAvailable && isMagnetEnabled() && sceneManager.isResumed())
                MagnetSensorFactory.start(this);
        }
    }

    public void onEvent(final NotificationEvent event) {
        sceneManager.addNotification(event.getMessage());
    }

    /**
     * Only the key-down half of a media button press counts, so one press gives one trigger.
     */
    public void onEvent(final HeadphoneButtonEvent event) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(event.getAction())) {
            if (event.getEvent() == KeyEvent.ACTION_DOWN) {
                this.onCardboardTrigger();
            }
        }
    }

    public void onEvent(final FinishSceneActivityEvent event) {
        this.finish();
    }
}
