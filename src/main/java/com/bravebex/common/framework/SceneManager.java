/*
 * Runs a stack of VR scenes for a GL renderer, frame by frame. Any thread may call show and
 * dismiss. These calls queue requests under lockActions, and onNewFrame applies them before it
 * copies the head pose, advances animations, passes pending touches to the cursor, runs a
 * throttled ray hit test for the focused control and updates the active scene and its overlay
 * controls. onDrawEye then draws the skybox, the active scene, the recenter button, notifications
 * and the cursor for each eye, and onFinishFrame closes the optional FPS statistics.
 * onSurfaceCreated sets GL state and builds the cursor, recenter and notification controls, which
 * onRendererShutdown dismisses again. The resource manager must be set before onSurfaceCreated,
 * because the skybox engine and the control builders read it.
 */
package com.bravebex.common.framework;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.bravebex.common.R;
import com.bravebex.common.components.SkyboxItem;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.SkyboxControl;
import com.bravebex.common.controls.notification.NotificationContainer;
import com.bravebex.common.events.PermissionsRequestEvent;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.animation.Animator;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.logging.IActionTracker;
import com.bravebex.common.opengl.GLUtils;
import com.bravebex.common.specialized.FreezableArrayList;
import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import in.bravebex.vuforia.QRController;
import in.bravebex.vuforia.VuforiaSession;
import in.bravebex.vuforia.VuforiaSessionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Owns the ordered scene stack, whose last element is the active scene, plus the overlay controls
 * drawn above it. It also keeps the camera and head matrices shared by update and draw.
 */
public class SceneManager {
    private static final String TAG = SceneManager.class.getSimpleName();
    /**
     * Flags for show and tag-based dismiss. FLAG_NONE removes only the scenes above the tagged
     * one. FLAG_REPLACE also removes the tagged scene. FLAG_REPLACE_OR_CLEAR does the same but
     * clears the whole stack when no scene has the tag.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_REPLACE = 1;
    public static final int FLAG_REPLACE_OR_CLEAR = 2;
    /**
     * Pending touch state, consumed in onNewFrame. DOWN stays pending until an UP or a CLICK
     * replaces it, while UP and CLICK are cleared after one frame.
     */
    public static final int TOUCHSCREEN_NONE = 0;
    public static final int TOUCHSCREEN_DOWN = 1;
    public static final int TOUCHSCREEN_UP = 2;
    public static final int TOUCHSCREEN_CLICK = 3;
    /**
     * These locks are static, so every instance shares them. lockActions guards the request queue,
     * and lockScenes guards the scene list and the scene update and draw calls.
     */
    private static final Object lockActions = new Object();
    private static final Object lockScenes = new Object();

    /**
     * Scene stack. Index size-1 is the scene made active by showInner or restored by
     * dismissSceneInner.
     */
    private final FreezableArrayList<Scene> scenes = new FreezableArrayList<>();
    /**
     * Show and dismiss requests, queued by the public methods and drained only inside onNewFrame.
     */
    private final FreezableArrayList<ActionItem> actions = new FreezableArrayList<>();
    private ControllerEventsManager controllerEventsManager;

    /**
     * Copy of the latest head transform. It is kept so the cursor can be drawn relative to the
     * head rather than the eye.
     */
    private final float[] headView = new float[16];
    /**
     * Scratch matrix that is overwritten several times per frame: headView×camera for hit tests,
     * and eyeTransform×camera or headView×camera while drawing.
     */
    private final float[] view = new float[16];
    /**
     * Look-at matrix built in the constructor and replaced by setCamera.
     */
    private final float[] camera = new float[16];

    public final List<QRController> qrControllers = new ArrayList<>();
    /**
     * Milliseconds between focus hit tests. It is public and is also exposed through the getter
     * and setter.
     */
    public long findFocusTimeout = 200;
    private final IActionTracker actionTracker;
    private IRayProvider rayProvider = null;

    private Animator animator = null;

    private Scene activeScene = null;
    /**
     * Countdown until the next hit test, lowered by each frame's delta in onNewFrame.
     */
    private long findFocusTimer = 0;
    /**
     * When set, the hit test runs every frame instead of waiting for the countdown.
     */
    private boolean forcedFocus = false;
    private final TouchManager touchManager;

    /**
     * Zero means no frame has run since onResume, so no delta can be computed yet.
     */
    private long lastUpdateTime = 0;
    /**
     * Latest Euler angles from the renderer. Index 1 is passed to setAxisY when a scene is shown,
     * restored or recentered.
     */
    private float [] euler = new float[3];
    private float halfInterpupillaryDistance = 0;
    /**
     * The eye sits at z = -1, looks at the origin and uses (0, -1, 0) as its up vector.
     */
    private float cameraZ = -1.0f;
    private float cameraUp = -1.0f;
    private SkyboxEngine skyboxEngine = new SkyboxEngine(this);
    private Cursor cursor = null;
    private RecenterControl recenterControl = null;
    private NotificationContainer notificationContainer = null;
    private GlEngine glEngine = new GlEngine();
    private VuforiaSession vuforiaSession = null;

    /**
     * Builds the default camera matrix from cameraZ and cameraUp. A later setCamera call replaces
     * it.
     */
    public SceneManager(final IActionTracker actionTracker) {
        this.actionTracker = actionTracker;
        touchManager = new TouchManager(this);

        Matrix.setLookAtM(camera, 0,
                0.0f,
                0.0f,
                cameraZ,
                0.0f, 0.0f, 0.0f,
                0.0f,
                cameraUp,
                0.0f);
    }

    public IActionTracker getActionTracker() {
        return actionTracker;
    }

    /**
     * The distance is stored so that createCursor can pass it to a cursor built later, and it is
     * forwarded at once when a cursor already exists.
     */
    public void setHalfInterpupillaryDistance(float distance) {
        halfInterpupillaryDistance = distance;
        if(cursor != null) {
            cursor.setHalfInterpupillaryDistance(distance);
        }
    }

    /**
     * Autoclick is on only when all of these hold: the active scene allows it, the resource
     * manager enables it, no controller is available, and every QR controller of the session
     * reports STATUS_NOT_AVAILABLE. It needs an active scene and a resource manager to be set.
     */
    public boolean isAutoclickEnabled() {
        boolean isAutoclick = getActiveScene().isAutoclickEnabled()
                && resourceManager.getAutoclick();

        if (controllerEventsManager != null) {
            isAutoclick = isAutoclick && !controllerEventsManager.isControllerAvailable();
        }

        if (vuforiaSession != null) {
            // This local list comes fresh from the session and hides the qrControllers field of
            // the same name.
            final ArrayList<QRController> qrControllers = vuforiaSession.getControllers();
            for (final QRController controller : qrControllers) {
                isAutoclick = isAutoclick && controller.getStatus() == QRController.STATUS_NOT_AVAILABLE;
            }
        }
        return isAutoclick;
    }

    /**
     * Written by onClick and onTouchedScreen, and read and reset in onNewFrame.
     */
    private int touchedScreen = TOUCHSCREEN_NONE;
    private boolean fpsToLog = false;
    private int frameCount = 0;
    private long frameTimer = 0;
    /**
     * The averages are running halves: each new value is (old + sample) / 2. For example, an old
     * value of 10 ms and a sample of 20 ms give 15 ms, and zero means no sample yet.
     */
    private long avgUpdateTime = 0;
    private long avgFindFocusTime = 0;
    private long avgFrameTime = 0;
    private long startFrameTime = 0;
    /**
     * Length of one FPS reporting window in milliseconds. A value of zero or less turns FPS
     * logging off.
     */
    private long fpsInterval = 1000;

    /**
     * Called once per frame before the onDrawEye calls. It must run on the GL thread, because it
     * clears buffers and applies the queued scene changes, which create, start, stop and destroy
     * scenes. When paused, it still applies the queued requests and rotations but sets
     * skipDrawing, so the eyes draw nothing.
     */
    public void onNewFrame(float[] headTransform, float[] newEuler) {
        glEngine.onNewFrame();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        boolean isFpsToLog = fpsToLog && fpsInterval > 0;
        if(isFpsToLog) {
            startFrameTime = System.currentTimeMillis();
        }

        // The pose is copied so the caller may reuse its arrays. headView also feeds the cursor
        // draw in onDrawEye.
        System.arraycopy(headTransform, 0, headView, 0, 16);
        System.arraycopy(newEuler, 0, euler, 0, 3);
        // The queue is drained while holding lockActions, so show and dismiss calls from other
        // threads wait instead of adding to the list during the loop. The list is then cleared, so
        // each request runs once.
        synchronized (lockActions) {
            if (!actions.isEmpty()) {
                actions.freeze();
                for (int i = 0; i < actions.size(); ++i) {
                    final ActionItem actionItem = actions.get(i);

                    switch (actionItem.action) {
                        case ActionItem.ACTION_SHOW:
                            showInner(actionItem.scene, actionItem.cleanupTag, actionItem.flag);
                            break;
                        case ActionItem.ACTION_DISMISS:
                            // The no-argument dismissScene leaves both the scene and the tag null,
                            // so the active scene is dismissed. A tag-only request passes a null
                            // scene and reaches the tag branch of dismissSceneInner.
                            dismissSceneInner(actionItem.scene != null || actionItem.cleanupTag != null ? actionItem.scene : activeScene, actionItem.cleanupTag, actionItem.flag);
                            break;
                    }
                }

                actions.clear();
                actions.unfreeze();
            }
        }

        if (recenterControl.isEnabled()) {
            recenterControl.fixRotate(euler);
        }

        if (notificationContainer != null) {
            notificationContainer.fixRotate(euler);
        }

        if (activeScene != null) {
            activeScene.fixRotate(euler);
        }

        // While paused, the update work below is skipped and skipDrawing makes both onDrawEye
        // calls return without drawing.
        if (resumed) {
            skipDrawing = false;

            if (animator != null) {
                animator.onUpdate();
            }

            final long currentTime = System.currentTimeMillis();
            // The first frame after resume only records the time, so no delta spans the pause.
            if (lastUpdateTime != 0) {
                if(touchedScreen != TOUCHSCREEN_NONE) {
                    // A click becomes a press and a release within the same frame. A held DOWN is
                    // re-sent every frame, because it is not cleared below.
                    if ( touchedScreen == TOUCHSCREEN_CLICK) {
                        cursor.onScreenTouched(true);
                        cursor.onScreenTouched(false);
                    } else {
                        cursor.onScreenTouched(touchedScreen == TOUCHSCREEN_DOWN);
                    }

                    if (touchedScreen != TOUCHSCREEN_DOWN) {
                        touchedScreen = TOUCHSCREEN_NONE;
                    }
                }


                final long deltaTimeMillis = currentTime - lastUpdateTime;

                if (activeScene != null) {
                    long timer = 0;

                    if(isFpsToLog) {
                        timer = System.currentTimeMillis();
                    }

                    // Hit testing is throttled. With a 200 ms timeout and 16 ms frames, the timer
                    // goes 200, 184, …, 8, and on the frame where 8 ≤ 16 the test runs and the
                    // timer resets to 200, so a test runs about every 13 frames. forcedFocus skips
                    // the wait.
                    if (forcedFocus || findFocusTimer <= deltaTimeMillis) {
                        findFocusTimer = findFocusTimeout;

                        Control focusedControl = null;

                        // The cursor ray is taken from the head view rather than an eye view, so
                        // both eyes share one hit test per frame.
                        Matrix.multiplyMM(view, 0, headView, 0, camera, 0);

                        focusedControl = activeScene.getFocusedItem(cursor.getRay(view));

                        if (isFpsToLog) {
                            final long t = System.currentTimeMillis();
                            if (avgFindFocusTime == 0) {
                                avgFindFocusTime = t - timer;
                            } else {
                                avgFindFocusTime = (avgFindFocusTime + (t - timer)) / 2;
                            }
                        }

                        // The recenter button wins over the scene's focused item when the cursor
                        // ray hits it. focus and unfocus fire only on changes, unless the button's
                        // mode is FOCUS_EVENTS_MODE_ALL, in which case they fire on every hit
                        // test.
                        if (recenterControl.isEnabled() && activeScene.isRecenterVisible()) {
                            if (cursor.isCursorAvailable() && recenterControl.isLookingAtObject(view, cursor.getRay(view))) {
                                focusedControl = recenterControl;
                                if (!recenterControl.isFocused() || recenterControl.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                                    recenterControl.focus();
                                }
                            } else {
                                if (recenterControl.isFocused() || recenterControl.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                                    recenterControl.unfocus();
                                }
                            }
                        }

                        cursor.setFocusedControl(focusedControl, isAutoclickEnabled());
                        // If the newly focused control asks for forced focus, the next frame tests
                        // again without waiting for the countdown.
                        forcedFocus = focusedControl != null && focusedControl.isForcedFocus();
                    } else {
                        findFocusTimer -= deltaTimeMillis;
                    }

                    // The cursor, recenter button and notifications advance only while there is an
                    // active scene.
                    cursor.onUpdate(deltaTimeMillis);
                    recenterControl.onUpdate(deltaTimeMillis);
                    notificationContainer.onUpdate(deltaTimeMillis);

                    if(isFpsToLog) {
                        timer = System.currentTimeMillis();
                    }

                    // The scene update holds lockScenes, so it never overlaps drawing or stack
                    // changes made under the same lock.
                    synchronized (lockScenes) {
                        activeScene.onUpdate(deltaTimeMillis);
                    }

                    if(isFpsToLog) {
                        final long t = System.currentTimeMillis();
                        if(avgUpdateTime == 0) {
                            avgUpdateTime = t - timer;
                        } else {
                            avgUpdateTime = (avgUpdateTime + (t - timer))/2;
                        }
                    }
                } else {
                    // With no active scene, the cursor loses any focus left from before.
                    cursor.setFocusedControl(null, false);
                }
            }
            lastUpdateTime = currentTime;
        } else {
            skipDrawing = true;
        }
        GLUtils.printGlErrors("onNewFrame");
    }

    private boolean skipDrawing = false;

    /**
     * Draws one eye. Depth testing is off (see onSurfaceCreated), so draw order decides what is on
     * top: skybox, then the scene, the recenter button, notifications and finally the cursor.
     * Nothing is drawn while skipDrawing is set by a paused onNewFrame.
     */
    public void onDrawEye(int eye, float[] eyeTransform, float[] projectionTransform) {
        if(!skipDrawing) {
            Matrix.multiplyMM(view, 0, eyeTransform, 0, camera, 0);

            GLES20.glEnable(GLES20.GL_BLEND);

            synchronized (lockScenes) {
                skyboxEngine.onDrawEye(glEngine, view, headView, projectionTransform, eye);

                if (activeScene != null) {
                    activeScene.onDraw(glEngine, view, headView, projectionTransform, eye);

                    if (recenterControl.isEnabled() && activeScene.isRecenterVisible()) {
                        recenterControl.onDraw(glEngine, view, headView, projectionTransform, eye);
                    }

                    if (notificationContainer != null) {
                        notificationContainer.onDraw(glEngine, view, headView, projectionTransform, eye);
                    }

                    if(cursor != null && activeScene.isSceneOrDialogueCursorVisible()) {
                        // view is rebuilt from the head transform so the cursor follows the head,
                        // not the eye. The cursor is drawn last, so overwriting view does not
                        // affect the other draws.
                        Matrix.multiplyMM(view, 0, headView, 0, camera, 0);
                        cursor.onDraw(glEngine, view, headView, projectionTransform, eye);
                    }
                }
            }

            // Leaves GL with no bound program and blending off once the eye is drawn.
            GLES20.glUseProgram(0);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLUtils.printGlErrors("onDrawEye");
        }
    }

    /**
     * Ends the frame. When FPS logging is on, the frame time is measured from startFrameTime,
     * which onNewFrame sets. Every fpsInterval ms one line is logged; for example, 60 frames
     * counted over 1000 ms give 60 × 1000 / 1000 = 60 fps.
     */
    public void onFinishFrame() {
        boolean isFpsToLog = fpsToLog && fpsInterval > 0;

        long timer = System.currentTimeMillis();
        if(isFpsToLog) {
            if(avgFrameTime == 0) {
                avgFrameTime = timer - startFrameTime;
            } else {
                avgFrameTime = (avgFrameTime + (timer - startFrameTime))/2;
            }
            // The first logged frame only starts the window and is not counted.
            if (frameTimer == 0) {
                frameTimer = timer;
                frameCount = 0;
            } else {
                ++frameCount;
                final long t = timer - frameTimer;
                if(t >= fpsInterval) {
                    final float fps = (frameCount * 1000) / (float)t;
                    HLog.d(TAG, String.format(Locale.ENGLISH, "fps: %f, avg. frame time: %d, avg. find focus: %d, avg. scene onUpdate: %d", fps, avgFrameTime, avgFindFocusTime, avgUpdateTime));
                    // Only the frame-time average and the counter restart per window. The
                    // find-focus and update averages keep blending across windows.
                    avgFrameTime = 0;
                    frameCount = 0;
                    frameTimer = timer;
                }
            }
        }
        glEngine.onFinishFrame();
        // skipDrawing is cleared again, so the next frame starts able to draw.
        skipDrawing = false;
        GLUtils.printGlErrors("onFinishFrame");
    }

    /**
     * Sets GL state for the new surface: no depth test, so draw order decides overlap; a black
     * clear color; and culling of back faces, with counter-clockwise faces as front faces. It then
     * builds the skybox and the three overlay controls, and calls onStart on the active scene,
     * matching the onStop in onRendererShutdown.
     */
    public void onSurfaceCreated(final EGLConfig eglConfig) {
        HLog.d(TAG, "onSurfaceCreated");

        glEngine.create();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        createSkyboxEngine();

        createCursor();
        createRecenterButton();
        createNotificationContainer();

        if (activeScene != null) {
            activeScene.onStart();
        }
        GLUtils.printGlErrors("onSurfaceCreated");
    }

    /**
     * Puts the button back at the z it was built with in createRecenterButton.
     */
    public void updateRecenterControlZPosition() {
        recenterControl.setZ(Constants.DEFAULT_SCENE_Z + 2.0f);
    }

    /**
     * Animation tags from the skybox get the prefix "skybox_" before they reach the shared
     * animator, and stopAnimation adds the same prefix so the tags match.
     */
    private void createSkyboxEngine() {
        skyboxEngine.setResourceManager(resourceManager);
        skyboxEngine.setParentProvider(new ParentProvider() {
            @Override
            public ResourcesManager getResourcesManager() {
                return resourceManager;
            }

            @Override
            public Animation startAnimation(Animation animation, Entity target, String tag, Interpolator interpolator) {
                return SceneManager.this.startAnimation(animation, target, "skybox_" + tag, interpolator);
            }

            @Override
            public void stopAnimation(String tag) {
                SceneManager.this.stopAnimation("skybox_" + tag);
            }
        });

        skyboxEngine.createSkybox();
    }

    /**
     * The fields are nulled so the create methods, which build only when a field is null, build
     * fresh controls on the next surface creation.
     */
    private void dismissControls() {
        if (cursor != null) {
            cursor.dismiss();
        }
        cursor = null;

        if (recenterControl != null) {
            recenterControl.dismiss();
        }
        recenterControl = null;

        if(notificationContainer != null) {
            notificationContainer.dismiss();
        }
        notificationContainer = null;
    }

    /**
     * The cursor is built only once per surface and is set up fully before init. After init it
     * receives the controller manager and the controllers held in the qrControllers field.
     */
    private void createCursor() {
        if(cursor == null) {
            cursor = new Cursor(this, resourceManager, null, touchManager);
            cursor.setHalfInterpupillaryDistance(halfInterpupillaryDistance);
            cursor.setParent(cursorProvider);
            cursor.setZ(14.8f);
            cursor.setVisibilityChecking(false);
            cursor.setRayProvider(rayProvider);
            cursor.init();
            cursor.setControllerEventsManager(controllerEventsManager);
            // Registers the controllers gathered by setVuforiaSession. Controllers added later
            // must come through addQRController.
            addQRController(qrControllers);
        }
    }

    /**
     * The button is set up before init, at DEFAULT_SCENE_Z + 2, which matches
     * updateRecenterControlZPosition. Its label text comes from the resource manager.
     */
    private void createRecenterButton() {
        if(recenterControl == null) {
            recenterControl = new RecenterControl(resourceManager, this);
            ControlsBuilder.setBaseProperties(recenterControl, 0, 0, Constants.DEFAULT_SCENE_Z + 2, 0.5f, 0.5f, 2.5f, 3.5f);
            recenterControl.setImageSize(2.5f, 2.5f);
            recenterControl.setPreRotateX(-45);
            recenterControl.setText(resourceManager.getString(R.string.actionbar_recenter));
            recenterControl.setTextPadding(0.4f);
            recenterControl.setTextSize(2.5f, 0.6f);
            recenterControl.setVisibilityChecking(false);
            recenterControl.init();
        }
    }

    /**
     * Built once per surface, with its rotations and visibility settings applied before init.
     */
    private void createNotificationContainer() {
        if(notificationContainer == null) {
            notificationContainer = new NotificationContainer(this, resourceManager, null);
            ControlsBuilder.setBaseProperties(notificationContainer, 15.0f, 45.0f, 60.0f, 0.5f, 0.5f, 40.0f, 60.0f);
            notificationContainer.setPostRotateY(10.0f);
            notificationContainer.setPostRotateX(5.0f);
            notificationContainer.setVisibilityChecking(false);
            notificationContainer.init();
        }
    }

    public Scene getActiveScene() {
        return activeScene;
    }

    public void onSurfaceChanged(int width, int height) {
        HLog.d(TAG, "onSurfaceChanged");

        GLUtils.printGlErrors("onSurfaceChanged");
    }

    /**
     * Stops the active scene but keeps the scene stack, so onSurfaceCreated can start it again.
     * The cursor and touch state are reset, the overlays are dismissed and nulled, and the GL
     * engine is destroyed.
     */
    public void onRendererShutdown() {
        HLog.d(TAG, "onRendererShutdown");
        if (activeScene != null) {
            activeScene.onStop();
        }

        if (cursor != null) {
            cursor.reset();
        }

        touchManager.reset();
        dismissControls();
        glEngine.destroy();

        GLUtils.printGlErrors("onRendererShutdown");
    }

    /**
     * Records a click only while resumed and while the active scene is started. The click takes
     * effect in the next onNewFrame, and the return value tells whether it was recorded.
     */
    public boolean onClick() {
        boolean result = false;

        if (resumed) {
            if (activeScene != null && activeScene.isStarted()) {
                touchedScreen = TOUCHSCREEN_CLICK;
                result = true;
            }
        }

        return result;
    }

    /**
     * The dialogue is handed to the active scene. The method returns false and shows nothing when
     * there is no active scene.
     */
    public boolean showDialogue(@NonNull Scene alert, boolean goBackToPrevious) {
        boolean result = false;

        if (activeScene != null) {
            result = true;
            activeScene.showDialogue(alert, goBackToPrevious);
        }

        return result;
    }

    public void show(@NonNull Scene scene, @Nullable String tag, @Nullable String cleanupTag) {
        show(scene, tag, cleanupTag, FLAG_NONE);
    }

    /**
     * The tag is set at once on the caller's thread, but the scene becomes active only when the
     * next onNewFrame drains the queue.
     */
    public void show(@NonNull Scene scene, @Nullable String tag, @Nullable String cleanupTag, int flag) {
        synchronized (lockActions) {
            HLog.d(TAG, "show: " + scene);
            scene.setTag(tag);
            actions.add(new ActionItem(ActionItem.ACTION_SHOW, scene, cleanupTag, flag));
        }
    }

    public void show(@NonNull Scene scene, @Nullable String tag) {
        show(scene, tag, null, FLAG_NONE);
    }

    public void show(@NonNull Scene scene) {
        show(scene, null, null, FLAG_NONE);
    }

    /**
     * Queues the dismissal of whichever scene is active when the queue is drained, not when this
     * call is made.
     */
    public void dismissScene() {
        synchronized (lockActions) {
            actions.add(new ActionItem(ActionItem.ACTION_DISMISS));
        }
    }

    public void dismissScene(Scene scene) {
        synchronized (lockActions) {
            actions.add(new ActionItem(ActionItem.ACTION_DISMISS, scene, null, FLAG_NONE));
        }
    }

    public void dismissScene(@NonNull String cleanupTag) {
        dismissScene(cleanupTag, FLAG_NONE);
    }

    /**
     * Queues the removal of a range of the stack found by tag. The flag decides the range, as
     * described for the FLAG constants.
     */
    public void dismissScene(@NonNull String cleanupTag, int flag) {
        synchronized (lockActions) {
            actions.add(new ActionItem(ActionItem.ACTION_DISMISS, null, cleanupTag, flag));
        }
    }

    /**
     * Applies a show request on the frame thread. It first trims the stack by cleanupTag, then
     * stops the current scene, resets the cursor and touch state, and creates, positions, pushes
     * and starts the new scene. A null scene is ignored.
     */
    private void showInner(@Nullable Scene scene, @Nullable String cleanupTag, int flag) {
        HLog.d(TAG, "showInner: " + scene);

        if (scene != null) {
            if (!TextUtils.isEmpty(cleanupTag)) {
                synchronized (lockScenes) {
                    int idx = findSceneByTag(cleanupTag);
                    // Example with the stack [A(tag "home"), B, C] and cleanupTag "home".
                    // FLAG_NONE gives idx 1, which removes C and B and leaves [A, D]. FLAG_REPLACE
                    // gives idx 0 and leaves [D]. An unknown tag gives idx -1, which removes
                    // nothing unless the flag is FLAG_REPLACE_OR_CLEAR, which removes everything.
                    if (flag == FLAG_NONE && idx >= 0) {
                        ++idx;
                    } else if (flag == FLAG_REPLACE_OR_CLEAR && idx < 0) {
                        idx = 0;
                    }

                    if (idx >= 0 && idx < scenes.size()) {
                        // Scenes are removed from the top down, so each one is stopped and
                        // destroyed in the reverse of the order it was shown.
                        for (int i = scenes.size() - 1; i >= idx; --i) {
                            final Scene scene2 = scenes.get(i);
                            scenes.remove(scene2);
                            if (scene2.isStarted()) {
                                scene2.onStop();
                            }
                            scene2.onDestroy();
                        }

                        // The loop always removes the top, which is the active scene, so the
                        // reference is cleared to prevent a second onStop below.
                        activeScene = null;
                    }
                }
            }

            // A covered scene is only stopped and stays on the stack. dismissSceneInner starts it
            // again when it becomes the top.
            if (activeScene != null) {
                activeScene.onStop();
            }

            if (cursor != null) {
                cursor.reset();
            }

            if(recenterControl != null) {
                // The button is enabled only when the resource manager offers it and the new scene
                // asks for it.
                recenterControl.setEnabled(resourceManager.hasRecenterButton() && scene.isRecenterVisible());
            }

            touchManager.reset();

            activeScene = scene;
            // Lifecycle order: onCreate, then alignment to the current yaw, then the push under
            // lockScenes, then onStart.
            activeScene.onCreate();
            activeScene.setAxisY(euler[1]);

            synchronized (lockScenes) {
                scenes.add(scene);
            }

            activeScene.onStart();
            // A failure in the details or the logging is caught, so it cannot abort the frame
            // after the scene has started.
            try {
                final Bundle details = scene.getSceneDetails();
                actionTracker.logAction("Scene_Show", details);
            } catch (Exception e) {
                HLog.e(TAG, e);
            }
        }
    }

    /**
     * Returns the live array, which onNewFrame overwrites every frame.
     */
    public float [] getEuler() {
        return euler;
    }

    /**
     * Applies a dismiss request on the frame thread. Given a scene, it stops, destroys and removes
     * that scene, and restores the new top only if the removed scene was active. Given only a tag,
     * it trims the stack as showInner does and always restarts the new top. With neither, nothing
     * happens.
     */
    private void dismissSceneInner(@Nullable Scene scene, @Nullable String cleanupTag, int flag) {
        HLog.d(TAG, "dismissSceneInner: " + scene);

        if(scene != null) {
            final Bundle details = scene.getSceneDetails();
            actionTracker.logAction("Scene_Dismiss", details);

            synchronized (lockScenes) {
                if (scene.isStarted()) {
                    scene.onStop();
                }
                scene.onDestroy();

                // If the scene sits below the top, removing it leaves the active scene running
                // unchanged.
                scenes.remove(scene);
                if (activeScene == scene) {
                    if (cursor != null) {
                        cursor.reset();
                    }

                    if(recenterControl != null) {
                        // The button state follows the scene that is about to become the top, and
                        // the button is disabled when the stack is empty.
                        recenterControl.setEnabled(resourceManager.hasRecenterButton() && !scenes.isEmpty() && scenes.get(scenes.size() - 1).isRecenterVisible());
                    }

                    touchManager.reset();

                    int count = scenes.size();
                    if (count > 0) {
                        // The scene now on top was stopped when it was covered in showInner. Here
                        // it is realigned to the current yaw and started again.
                        activeScene = scenes.get(count - 1);
                        activeScene.setAxisY(euler[1]);
                        activeScene.onStart();
                    } else {
                        activeScene = null;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(cleanupTag)) {
            synchronized (lockScenes) {
                int idx = findSceneByTag(cleanupTag);
                if(flag == FLAG_NONE && idx >= 0) {
                    ++idx;
                } else if (flag == FLAG_REPLACE_OR_CLEAR && idx < 0) {
                    idx = 0;
                }

                // An index outside the stack does nothing, for example an unknown tag with
                // FLAG_NONE. FLAG_NONE on the tag of the top scene gives idx == size, so nothing
                // is removed.
                if(idx >= 0 && idx < scenes.size()) {
                    for(int i = scenes.size() - 1; i >= idx; --i) {
                        final Scene scene2 = scenes.get(i);
                        scenes.remove(scene2);
                        if(scene2.isStarted()) {
                            scene2.onStop();
                        }
                        scene2.onDestroy();
                    }

                    if(cursor != null) {
                        cursor.reset();
                    }

                    if(recenterControl != null) {
                        recenterControl.setEnabled(resourceManager.hasRecenterButton() && !scenes.isEmpty() && scenes.get(scenes.size() - 1).isRecenterVisible());
                    }

                    touchManager.reset();

                    int count = scenes.size();
                    if(count > 0) {
                        activeScene = scenes.get(count - 1);
                        activeScene.setAxisY(euler[1]);
                        activeScene.onStart();
                    } else {
                        activeScene = null;
                    }
                }
            }
        }
    }

    /**
     * Searches from the top, so the most recent scene with the tag wins. The result is -1 when no
     * scene matches, and scenes with a null tag never match.
     */
    private int findSceneByTag(@NonNull String tag) {
        int result = -1;

        for(int i = scenes.size() - 1; i >= 0; --i) {
            if(tag.equals(scenes.get(i).getTag())) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Stops started scenes and destroys every scene from the top down, then empties the stack. The
     * cursor, recenter button and touch state are left as they are.
     */
    public void removeAllScenes() {
        HLog.d(TAG, "removeAllScenes: " + this);
        synchronized (lockScenes) {
            for (int i = scenes.size() - 1; i >= 0; --i) {
                final Scene scene = scenes.get(i);
                if (scene.isStarted()) {
                    scene.onStop();
                }
                scene.onDestroy();
            }
            scenes.clear();
        }

        activeScene = null;
    }

    /**
     * The animator is created on first use. Scene, skybox and cursor animations all share it and
     * are told apart only by tag.
     */
    public Animation startAnimation(Animation animation, Entity target, String tag, Interpolator interpolator) {
        if(animator == null) {
            animator = new Animator();
        }

        return animator.startAnimation(animation, target, tag, interpolator);
    }

    public void stopAnimation(String tag) {
        if(animator != null) {
            animator.stopAnimation(tag);
        }
    }

    /**
     * Drops the animator together with every running animation. The next startAnimation creates a
     * new one.
     */
    public void clearAnimations() {
        animator = null;
    }

    public void setSkybox(@Nullable SkyboxItem skyboxItem) {
        skyboxEngine.setSkybox(skyboxItem);
    }

    @Nullable
    public SkyboxItem getSkybox() {
        return skyboxEngine.getSkybox();
    }

    public void refreshCurrentSkybox() {
        skyboxEngine.refreshCurrentSkybox();
    }

    public boolean hasSkybox() {
        return skyboxEngine.hasSkybox();
    }

    public float getSkyboxTargetAlpha() {
        return skyboxEngine.getSkyboxTargetAlpha();
    }

    public void setSkyboxTargetAlpha(float skyboxTargetAlpha) {
        skyboxEngine.setSkyboxTargetAlpha(skyboxTargetAlpha);
    }

    private ResourcesManager resourceManager = null;

    public void setResourceManager(ResourcesManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Gives the cursor the resource manager and animation access, with the same "skybox_" tag
     * prefix that the skybox provider uses.
     */
    private ParentProvider cursorProvider = new ParentProvider() {
        @Override
        public ResourcesManager getResourcesManager() {
            return resourceManager;
        }

        @Override
        public Animation startAnimation(Animation animation, Entity target, String tag, Interpolator interpolator) {
            return SceneManager.this.startAnimation(animation, target, "skybox_" + tag, interpolator);
        }

        @Override
        public void stopAnimation(String tag) {
            SceneManager.this.stopAnimation("skybox_" + tag);
        }
    };

    /**
     * One queued request, recording the action, the target scene, the cleanup tag and the flag.
     */
    private static class ActionItem {
        static final int ACTION_SHOW = 0;
        static final int ACTION_DISMISS = 1;

        final int action;
        final Scene scene;
        final String cleanupTag;
        final int flag;

        ActionItem(int action, @Nullable Scene scene, @Nullable String cleanupTag, int flag) {
            this.action = action;
            this.scene = scene;
            this.cleanupTag = cleanupTag;
            this.flag = flag;
        }

        /**
         * A dismiss request with no scene and no tag, which dismissSceneInner reads as "the active
         * scene".
         */
        ActionItem(int action) {
            this.action = action;
            this.scene = null;
            this.cleanupTag = null;
            this.flag = FLAG_NONE;
        }
    }

    public void restartAutoclickProgress() {
        if(cursor != null) {
            cursor.restartAutoclickProgress();
        }
    }

    /**
     * Gates updates, clicks, touches and drawing. It starts false, so nothing happens until
     * onResume.
     */
    private boolean resumed = false;
    public void onPause() {
        resumed = false;
    }

    /**
     * Clearing lastUpdateTime keeps the first delta after resume from counting the paused time.
     */
    public void onResume() {
        resumed = true;
        lastUpdateTime = 0;
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * Realigns the active scene, and any dialogue it shows, to the current yaw, notifies the
     * scene's recenter listener, and puts the cursor back to its start position.
     */
    public void onRecentered() {
        if (activeScene != null) {
            activeScene.setAxisY(euler[1]);

            final Scene.DialogueScene dialogueScene = activeScene.getCurrentDialogue();
            if (dialogueScene != null) {
                dialogueScene.getScene().setAxisY(euler[1]);
            }
            final Scene.RecenterListener recenterListener = activeScene.getRecenterListener();
            if (recenterListener != null) {
                recenterListener.onRecenter();
            }
        }
        cursor.resetPosition();
    }

    public void addNotification(String notificationText) {
        if(notificationContainer != null) {
            notificationContainer.addNotificationToQueue(notificationText);
        }
    }

    /**
     * The confirm button posts a PermissionsRequestEvent on the default EventBus, and cancel does
     * nothing. With no scene given, the dialogue goes through showDialogue, which does nothing
     * when no scene is active.
     */
    public void showPermissionDialog(Scene scene) {
        final AlertDialogueScene alertScene = new AlertDialogueScene(this, resourceManager, null);
        alertScene.setMessage(resourceManager.getString(R.string.permission_dialog_text));
        alertScene.setConfirmation(true);
        alertScene.setConfirmButtonText(resourceManager.getString(R.string.actionbar_allow));
        alertScene.setCloseButtonText(resourceManager.getString(R.string.actionbar_cancel));
        alertScene.setResultListener(new AlertDialogueScene.OnAlertResultListener() {
            @Override
            public void confirm() {
                EventBus.getDefault().post(new PermissionsRequestEvent());
            }

            @Override
            public void cancel() {

            }
        });
        if (scene == null) {
            showDialogue(alertScene, false);
        } else {
            scene.showDialogue(alertScene, false);
        }
    }

    public void showPermissionDialog() {
        showPermissionDialog(null);
    }

    /**
     * Copies 16 floats over the look-at matrix, so later frames use the new camera.
     */
    public void setCamera(float [] camera){ System.arraycopy(camera, 0, this.camera, 0, 16); }

    /**
     * Applied at once to an existing cursor, or later by createCursor when the cursor is built.
     */
    public void setControllerEventsManager(ControllerEventsManager controllerEventsManager) {
        this.controllerEventsManager = controllerEventsManager;
        if (cursor != null){
            cursor.setControllerEventsManager(controllerEventsManager);
        }
    }

    /**
     * Appends the session's controllers to the field, so the next createCursor registers them. An
     * existing cursor is not updated here.
     */
    public void setVuforiaSession(VuforiaSession vuforiaSession) {
        this.vuforiaSession = vuforiaSession;
        qrControllers.addAll(this.vuforiaSession.getControllers());
    }

    public void startQRControllersRecognition() {
        if (vuforiaSession != null) {
            vuforiaSession.initAR();
        }
    }

    public void stopQRControllersRecognition() {
        if (vuforiaSession != null) {
            try {
                vuforiaSession.stopAR();
            } catch (VuforiaSessionException e) {
                HLog.e(TAG, "Cannot stop vuforia session", e);
            }
        }
    }

    public void addQRController(QRController qrController) {
        if (cursor != null) {
            cursor.addQRController(qrController);
        }
    }

    /**
     * Forwards each controller. This does nothing while no cursor exists.
     */
    public void addQRController(List<QRController> qrControllers) {
        for (final QRController controller : qrControllers) {
            addQRController(controller);
        }
    }

    /**
     * Records a press or release only while resumed and while the active scene is started. The
     * cursor receives it in the next onNewFrame.
     */
    public void onTouchedScreen(boolean isDown) {
        if (resumed) {
            if (activeScene != null && activeScene.isStarted()) {
                touchedScreen =  isDown ? TOUCHSCREEN_DOWN : TOUCHSCREEN_UP;
            }
        }
    }

    public SkyboxControl getSkyboxControl() {
        return skyboxEngine.getSkyboxControl();
    }

    /**
     * Restarts the frame counter, the window timer and the frame-time average, so the first window
     * starts from this call. The find-focus and update averages are not reset.
     */
    public void setFpsToLog(boolean fpsToLog) {
        this.fpsToLog = fpsToLog;
        frameCount = 0;
        frameTimer = 0;
        avgFrameTime = 0;
    }

    public long getFindFocusTimeout() {
        return findFocusTimeout;
    }

    /**
     * Used the next time the countdown is reset in onNewFrame. The countdown already running is
     * not shortened.
     */
    public void setFindFocusTimeout(long findFocusTimeout) {
        this.findFocusTimeout = findFocusTimeout;
    }

    public long getFpsInterval() {
        return fpsInterval;
    }

    /**
     * Values of zero or less disable FPS logging, because both frame methods require fpsInterval >
     * 0.
     */
    public void setFpsInterval(long fpsInterval) {
        this.fpsInterval = fpsInterval;
    }

    /**
     * Passed to an existing cursor at once, and to a new cursor in createCursor.
     */
    public void setRayProvider(IRayProvider rayProvider) {
        this.rayProvider = rayProvider;
        if(cursor != null) {
            cursor.setRayProvider(rayProvider);
        }
    }
}
