/*
 * Draws and drives the VR pointer: a ring that grows and changes color while a control is focused,
 * and a second ring that fills during autoclick dwell. Each update takes one input source in
 * priority order: an external ray provider, then any available QR controller, then the Daydream
 * controller, else the fixed gaze camera. That source's pose goes into controllerSpaceMatrix,
 * which onDraw and getRay combine with a per-eye offset. Button, swipe and dwell input become
 * touchAction calls on the TouchListener, aimed at the control last given to setFocusedControl.
 * The rings exist only after init has run.
 */
package com.bravebex.common.framework;

import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.DecelerateInterpolator;

import com.bravebex.common.components.Ray;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.RingControl;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.utils.HLog;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import in.bravebex.vuforia.QRController;

import java.util.ArrayList;
import java.util.Arrays;

class Cursor extends FrameLayout {
    private static final String TAG = Cursor.class.getSimpleName();
    /**
     * Length of the autoclick fill; with DELAY_STARTING_AUTOCLICK added, a dwell click fires about
     * 2000 ms after focus.
     */
    private static final long CONTROL_CLICK_TIME = 1500L;
    /**
     * Window after resetPosition during which the Daydream orientation snaps instead of easing.
     */
    private static final long INTERPOLATION_DELAY_AFTER_RECENETER = 200L;
    /**
     * Interpolation fraction for one 16.6 ms frame; interpolateCursorMove scales it by the real
     * frame length.
     */
    private static final float SPEED_PER_FRAME = 0.15f;
    /**
     * Time for the cursor ring to move fully between its normal and its selected look.
     */
    private static final long CURSOR_ANIMATION_TIME = 500L;
    private static final long DELAY_STARTING_AUTOCLICK = 500L;
    private static final float TIME_PER_FRAME = 16.6f;
    /**
     * Multiplier from QR position units to cursor translation.
     */
    private static final float QR_MOVEMENT_SENSITIVITY = 12.5f;
    /**
     * Minimum gaps between emulated QR clicks and between emulated swipes.
     */
    private static final long EMULATE_CLICK_DELAY_TIME = 700L;
    private static final long EMULATE_SWIPE_DELAY_TIME = 750L;

    /**
     * Every getRay result is this one instance, overwritten on each call.
     */
    private final Ray ray = new Ray(0, 0, 0, 0, 0, 1);
    /**
     * Scratch point for getRay; onUpdate also reads its last values as the position of Daydream
     * button presses.
     */
    private final float[] rayPoint = new float[4];
    /**
     * Smoothed Daydream quaternion (x, y, z, w), eased toward the live orientation each frame.
     */
    private final float[] lastDayDreamControllerOrientation = new float[4];

    /**
     * Per-eye result reused by onDraw, and reused without an eye offset by getRay.
     */
    private final float[] cursorView = new float[16];
    /**
     * Pure x-translations by plus and minus halfInterpupillaryDistance, for eye 1 and for the
     * other eye.
     */
    private final float[] cursorLeftView = new float[16];
    private final float[] cursorRightView = new float[16];
    private final DecelerateInterpolator interpolator;
    private RingControl cursor = null;
    private RingControl cursorProgress = null;
    /**
     * Dwell start in ms, or -1 while no autoclick timing runs.
     */
    private long focusedControlTime = -1;
    private Control focusedControl = null;
    private ArrayList<QRController> qrControllers = new ArrayList<>();
    private ControllerEventsManager controllerEventsManager = null;
    private long lastTime = 0L;
    private long timer = 0L;
    /**
     * True while QR or Daydream input owns controllerSpaceMatrix, so that the matrix is reset to
     * identity once when that input goes away.
     */
    private boolean lastControllerState = false;
    private float[] controllerSpaceMatrix = new float[16];
    /**
     * Fixed view from (0, 0, -1) toward the origin with up (0, -1, 0), used wherever the head view
     * is not applied.
     */
    private float[] camera = new float[16];
    private float halfInterpupillaryDistance = 0;
    private float[] normalColor = {0.5f, 0.5f, 0.5f, 0.7f};
    private float[] selectedColor = {0.97f, 0.55f, 0.13f, 1};
    private float normalSize = 0.1f;
    private float selectedSize = 0.4f;
    /**
     * Starts at -1 so that the first setCursorProgress(0f) passes its equality check and applies
     * the normal look.
     */
    private float currentCursorProgress = -1f;
    private boolean autoclick = false;
    private final boolean[] buttonStates;
    private long lastClickTime = 0L;
    private long lastSwipeTime = 0L;
    private final TouchListener touchListener;
    /**
     * True until the first Daydream orientation is copied as is, and again after each
     * resetPosition.
     */
    private boolean isPositionReseted = true;
    private long lastRecenterClick = 0L;
    private IRayProvider rayProvider = null;

    Cursor(SceneManager sceneManager,
           @NonNull ResourcesManager resourcesManager,
           SoundManager soundManager,
           @NonNull TouchListener touchListener) {
        super(sceneManager, resourcesManager, soundManager);
        interpolator = resourcesManager.getDecelerateInterpolator();
        // Indexed by the source codes 1..6 passed to updateState.
        buttonStates = new boolean[TouchInfo.SOURCE_MAX];
        Arrays.fill(buttonStates, false);
        this.touchListener = touchListener;
        Matrix.setIdentityM(controllerSpaceMatrix, 0);

        Matrix.setIdentityM(camera, 0);
        Matrix.setLookAtM(camera, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0);

        // halfInterpupillaryDistance is still 0 here, so both eye offsets stay identity until
        // setHalfInterpupillaryDistance is called.
        Matrix.setIdentityM(cursorLeftView, 0);
        Matrix.translateM(cursorLeftView, 0, halfInterpupillaryDistance, 0, 0);

        Matrix.setIdentityM(cursorRightView, 0);
        Matrix.translateM(cursorRightView, 0, -halfInterpupillaryDistance, 0, 0);
    }

    public void setHalfInterpupillaryDistance(float halfInterpupillaryDistance) {
        this.halfInterpupillaryDistance = halfInterpupillaryDistance;

        Matrix.setIdentityM(cursorLeftView, 0);
        Matrix.translateM(cursorLeftView, 0, this.halfInterpupillaryDistance, 0, 0);

        Matrix.setIdentityM(cursorRightView, 0);
        Matrix.translateM(cursorRightView, 0, -this.halfInterpupillaryDistance, 0, 0);
    }

    @Override
    public void init() {
        super.init();
        cursor = new RingControl();
        cursor.setPivot(0.5f, 0.5f);
        cursor.setRingWidth(0.08f);
        cursor.setSegments(20);
        cursor.setProgress(1f);
        cursor.setVisibilityChecking(false);
        setCursorProgress(0f);
        addControl(cursor);

        cursorProgress = new RingControl();
        cursorProgress.setSize(2f, 2f);
        cursorProgress.setPivot(0.5f, 0.5f);
        cursorProgress.setRingWidth(0.2f);
        cursorProgress.setColor(selectedColor[0], selectedColor[1], selectedColor[2]);
        cursorProgress.setProgress(0);
        cursorProgress.setAlpha(0f);
        cursorProgress.setVisibilityChecking(false);
        addControl(cursorProgress);
    }

    /**
     * QR controllers are checked in the order added; see onUpdate.
     */
    public void addQRController(QRController qrController) {
        qrControllers.add(qrController);
    }

    /**
     * Starts dwell timing now and makes the fill ring visible from empty.
     */
    private void showCursorProgress() {
        focusedControlTime = System.currentTimeMillis();
        if (cursorProgress != null) {
            cursorProgress.setTargetAlpha(1f);
            cursorProgress.setProgress(0f);
        }
    }

    /**
     * Also clears autoclick, so dwell stays off until setFocusedControl computes it again.
     */
    private void hideCursorProgress() {
        focusedControlTime = -1L;
        autoclick = false;
        if (cursorProgress != null) {
            cursorProgress.setProgress(0f);
            cursorProgress.setTargetAlpha(0f);
        }
    }

    /**
     * Restarts the dwell from zero, but only while autoclick timing is running; otherwise it does
     * nothing.
     */
    void restartAutoclickProgress() {
        if (autoclick && focusedControlTime > 0) {
            focusedControlTime = System.currentTimeMillis();
            if (cursorProgress != null) {
                cursorProgress.setProgress(0f);
            }
        }
    }

    @Override
    public void onDraw(@NonNull GlEngine glEngine,
                       @NonNull float[] view,
                       @NonNull float[] headView,
                       @NonNull float[] perspective,
                       int eye) {

        if (isAnyQRControllerAvailable()
                || rayProvider != null) {

            // QR or ray-provider input: eye offset, then fixed camera, then controller pose, so
            // the head view is not applied.
            Matrix.multiplyMM(cursorView, 0, eye == 1 ? cursorLeftView : cursorRightView, 0, camera, 0);
            Matrix.multiplyMM(cursorView, 0, cursorView, 0, controllerSpaceMatrix, 0);

        } else if (isDayDreamControllerAvailable()) {

            // Daydream input: the head view is applied between the eye offset and the controller
            // rotation.
            Matrix.multiplyMM(cursorView, 0, eye == 1 ? cursorLeftView : cursorRightView, 0, view, 0);
            Matrix.multiplyMM(cursorView, 0, cursorView, 0, controllerSpaceMatrix, 0);

        } else {
            // Gaze mode: no controller pose, so the cursor keeps a fixed place in front of the
            // eye.
            Matrix.multiplyMM(cursorView, 0, eye == 1 ? cursorLeftView : cursorRightView, 0, camera, 0);
        }

        // The parent draws the rings with cursorView in place of the scene view.
        super.onDraw(glEngine, cursorView, headView, perspective, eye);
    }

    @Override
    public boolean isVisible() {
        // With a ray provider set, the cursor is hidden whenever the provider reports no ray.
        return rayProvider != null
                ? rayProvider.isRayAvailable() && super.isVisible()
                : super.isVisible();
    }

    @Override
    public void dismiss() {
        // Drops the focus so that no later dwell or click targets a control after dismissal.
        focusedControl = null;
        super.dismiss();
    }

    /**
     * With a provider, the ray comes from it; otherwise ray.set gets the cursor point, passed
     * through the camera or head view, the controller pose and the cursor's model matrix, together
     * with the origin.
     */
    public Ray getRay(float[] view) {
        rayPoint[0] = 0f;
        rayPoint[1] = 0f;
        rayPoint[2] = 1f;
        rayPoint[3] = 1f;

        if (rayProvider != null) {
            if (rayProvider.isRayAvailable()) {
                rayProvider.getRay(ray);
            } else {
                // With no ray available the ray is reset rather than kept from an earlier frame.
                ray.reset();
            }
            return ray;
        }

        rayPoint[0] = 0f;
        rayPoint[1] = 0f;
        rayPoint[3] = 1f;

        if (isAnyQRControllerAvailable()) {
            rayPoint[2] = -1f;
            Matrix.multiplyMM(cursorView, 0, camera, 0, controllerSpaceMatrix, 0);
            Matrix.multiplyMM(cursorView, 0, cursorView, 0, getMatrix(), 0);
            Matrix.multiplyMV(rayPoint, 0, cursorView, 0, rayPoint, 0);

            ray.set(rayPoint[0], rayPoint[1], rayPoint[2], 0, 0, 0);
            return ray;
        } else if (isDayDreamControllerAvailable()) {
            rayPoint[2] = -1f;
            Matrix.multiplyMM(cursorView, 0, view, 0, controllerSpaceMatrix, 0);
            Matrix.multiplyMM(cursorView, 0, cursorView, 0, getMatrix(), 0);
            Matrix.multiplyMV(rayPoint, 0, cursorView, 0, rayPoint, 0);

            ray.set(rayPoint[0], rayPoint[1], rayPoint[2], 0, 0, 0);
            return ray;
        }

        // Gaze fallback: the fixed point (0, 0, -1) with the origin.
        ray.set(0, 0, -1, 0, 0, 0);
        return ray;
    }

    /**
     * Converts quaternion (x, y, z, w) to a column-major 4x4 rotation after negating y and z,
     * which expresses the rotation in a frame turned half a turn about x. Example: (0, 0, 0, 1)
     * yields the identity matrix. Fills output and returns it.
     */
    private float[] orientationToRotationMatrix(float[] orientation, float[] output) {
        float x = orientation[0];
        float y = -orientation[1];
        float z = -orientation[2];
        float w = orientation[3];
        float xx = x * x;
        float yy = y * y;
        float zz = z * z;
        float xw = x * w;
        float yw = y * w;
        float zw = z * w;
        float xy = x * y;
        float xz = x * z;
        float yz = y * z;
        output[0] = 1.0f - 2.0f * (yy + zz);
        output[1] = 2.0f * (xy + zw);
        output[2] = 2.0f * (xz - yw);
        output[3] = 0.0f;

        output[4] = 2.0f * (xy - zw);
        output[5] = 1.0f - 2.0f * (xx + zz);
        output[6] = 2.0f * (yz + xw);
        output[7] = 0.0f;

        output[8] = 2.0f * (xz + yw);
        output[9] = 2.0f * (yz - xw);
        output[10] = 1.0f - 2.0f * (xx + yy);
        output[11] = 0.0f;

        output[12] = 0.0f;
        output[13] = 0.0f;
        output[14] = 0.0f;
        output[15] = 1.0f;
        return output;
    }

    /**
     * The result is a pure translation. It takes elements 12 and 13 of the input
     * (its translation column), scales them by QR_MOVEMENT_SENSITIVITY, and drops z.
     */
    private float[] positionToTranslationMatrix(float[] positionMatrix, float[] output) {
        // Example: an x translation of 0.04 becomes 0.04 * 12.5 = 0.5.
        float x = positionMatrix[12] * QR_MOVEMENT_SENSITIVITY;
        float y = positionMatrix[13] * QR_MOVEMENT_SENSITIVITY;
        output[0] = 1.0f;
        output[1] = 0.0f;
        output[2] = 0.0f;
        output[3] = 0.0f;

        output[4] = 0.0f;
        output[5] = 1.0f;
        output[6] = 0.0f;
        output[7] = 0.0f;

        output[8] = 0.0f;
        output[9] = 0.0f;
        output[10] = 1.0f;
        output[11] = 0.0f;

        output[12] = x;
        output[13] = y;
        output[14] = 0.0f;
        output[15] = 1.0f;
        return output;
    }

    /**
     * Allocates a new array on each call, in the x, y, z, w order that orientationToRotationMatrix
     * expects.
     */
    private float[] getDataFromOrientation(Orientation orientation) {
        return new float[]{orientation.x, orientation.y, orientation.z, orientation.w};
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        // Dwell timeline: nothing for 500 ms, then the fill ring tracks progress for 1500 ms, then
        // a click. Example: 1200 ms after focus, duration is 700 and progress is 700 / 1500 ≈
        // 0.47.
        if (focusedControl != null) {
            if (autoclick) {
                if (focusedControlTime > 0) {
                    final long duration = System.currentTimeMillis() - focusedControlTime - DELAY_STARTING_AUTOCLICK;
                    if (duration > CONTROL_CLICK_TIME) {
                        emulateClick();
                    } else if (duration > 0) {
                        cursorProgress.setProgress((float) duration / (float) CONTROL_CLICK_TIME);
                    }
                } else {
                    // Reached when autoclick was switched on for the control already focused,
                    // because setFocusedControl returns early in that case; timing starts here.
                    showCursorProgress();
                }
            } else {
                hideCursorProgress();
            }
        }

        // Only one input source updates per frame, in priority order ray provider, QR, Daydream.
        if (rayProvider != null) {
            // Clears a pose left behind by a controller, once.
            if (lastControllerState) {
                lastControllerState = false;
                Matrix.setIdentityM(controllerSpaceMatrix, 0);
            }
        } else if (isAnyQRControllerAvailable()) {
            // Each available QR controller writes the same matrix and timing fields, so the last
            // available one in the list wins.
            for (QRController qrController : qrControllers) {
                if (isQRControllerAvailable(qrController)) {
                    updateStateFromQRController(qrController);
                }
            }
        } else if (isDayDreamControllerAvailable()) {
            final long time = System.currentTimeMillis();
            final Controller controller = controllerEventsManager.getController();

            // The first Daydream frame only records lastTime, so button polling starts on the
            // second frame.
            if (lastTime != 0L) {
                timer += time - lastTime;

                // Buttons are polled once more than 100 ms has built up; the excess over 100 ms is
                // dropped on reset.
                if (timer > 100L) {
                    timer = 0L;

                    // The press position is rayPoint as last written by getRay, not a fresh hit
                    // test.
                    final float x = rayPoint[0];
                    final float y = rayPoint[1];
                    final float z = rayPoint[2];

                    updateState(TouchInfo.SOURCE_CLICK, controller.clickButtonState, x, y, z, time);
                    updateState(TouchInfo.SOURCE_APP, controller.appButtonState, x, y, z, time);
                    updateState(TouchInfo.SOURCE_HOME, controller.homeButtonState, x, y, z, time);
                    updateState(TouchInfo.SOURCE_VOLUME_UP, controller.volumeUpButtonState, x, y, z, time);
                    updateState(TouchInfo.SOURCE_VOLUME_DOWN, controller.volumeDownButtonState, x, y, z, time);
                    // The touchpad reports its own touch coordinates, with z set to 0.
                    updateState(TouchInfo.SOURCE_TOUCH, controller.isTouching, controller.touch.x, controller.touch.y, 0, time);
                }
            }

            // Eases the stored orientation first, then turns it into the controller pose used by
            // onDraw and getRay.
            interpolateCursorMove(controller, timeMs);

            orientationToRotationMatrix(lastDayDreamControllerOrientation, controllerSpaceMatrix);

            lastControllerState = true;
            lastTime = time;
        } else if (lastControllerState) {
            lastControllerState = false;
            Matrix.setIdentityM(controllerSpaceMatrix, 0);
        }

        // The cursor look eases toward selected while a control is focused and back toward normal
        // otherwise. Example: with timeMs at 50, each update moves it by 50 / 500 = 0.1.
        if (currentCursorProgress > 0 && focusedControl == null) {
            setCursorProgress(Math.max(0f, (currentCursorProgress - (float) timeMs / CURSOR_ANIMATION_TIME)));
        } else if (currentCursorProgress < 1f && focusedControl != null) {
            setCursorProgress(Math.min(1f, (currentCursorProgress + (float) timeMs / CURSOR_ANIMATION_TIME)));
        }
    }

    /**
     * lastTime is shared with the Daydream path and with every QR controller; clicks are ignored
     * on a call made while lastTime is still 0.
     */
    private void updateStateFromQRController(QRController qrController) {
        final long time = System.currentTimeMillis();

        if (lastTime != 0L) {
            timer += time - lastTime;

            if (timer > 100L) {
                timer = 0L;
            }
            final long timeAfterLastClick = time - lastClickTime;
            // A held click repeats at most once every 700 ms.
            if (qrController.getClickState() && timeAfterLastClick > EMULATE_CLICK_DELAY_TIME) {
                emulateClick();
                lastClickTime = time;
            }
        }
        final int swipeState = qrController.getSwipeState();

        if (swipeState != QRController.NO_SWIPE) {
            final long timeAfterLastSwipe = time - lastSwipeTime;
            // A swipe that keeps being reported likewise repeats at most once every 750 ms.
            if (timeAfterLastSwipe > EMULATE_SWIPE_DELAY_TIME) {
                lastSwipeTime = time;
                emulateSwipe(qrController);
                HLog.d(TAG, "Emulate swipe " + (qrController.getSwipeState() == QRController.LEFT_SWIPE ? "Left" : "Right"));
            }
        }
        // The QR position becomes a pure translation; no rotation from the position matrix is
        // used.
        positionToTranslationMatrix(qrController.getPositionMatrix(), controllerSpaceMatrix);
        lastControllerState = true;
        lastTime = time;
    }

    /**
     * Replays a swipe as three touch events 60 ms apart: left moves from x = 1 to x = 0, right
     * from 0 to 1, and each ends with an up at the last x. The focus is read once, so all three
     * events target the same control.
     */
    private void emulateSwipe(QRController qrController) {
        final Control focusedControlForSwipe = focusedControl;
        if (qrController.getSwipeState() == QRController.LEFT_SWIPE) {

            final long time = System.currentTimeMillis();
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_DOWN, 1, 0, 0, time, focusedControlForSwipe);
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_DOWN, 0, 0, 0, time + 60, focusedControlForSwipe);
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_UP, 0, 0, 0, time + 120, focusedControlForSwipe);
        } else if (qrController.getSwipeState() == QRController.RIGHT_SWIPE) {

            final long time = System.currentTimeMillis();
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_DOWN, 0, 0, 0, time, focusedControlForSwipe);
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_DOWN, 1, 0, 0, time + 60, focusedControlForSwipe);
            touchListener.touchAction(TouchInfo.SOURCE_TOUCH, TouchInfo.ACTION_UP, 1, 0, 0, time + 120, focusedControlForSwipe);
        }
    }

    /**
     * timeMs is taken as the frame length: at 33.2 ms the fraction is 0.15 * 33.2 / 16.6 = 0.3.
     */
    private void interpolateCursorMove(Controller controller, long timeMs) {
        float[] newOrientation = getDataFromOrientation(controller.orientation);
        long time = System.currentTimeMillis();
        // After a recenter the live orientation is copied directly, and is copied for 200 ms
        // afterward, so the cursor jumps instead of sweeping.
        if (isPositionReseted || time - lastRecenterClick < INTERPOLATION_DELAY_AFTER_RECENETER) {
            isPositionReseted = false;
            System.arraycopy(newOrientation, 0, lastDayDreamControllerOrientation, 0, lastDayDreamControllerOrientation.length);
        } else {
            float speedPerFrame = SPEED_PER_FRAME * timeMs / TIME_PER_FRAME;
            Utilities.interpolateQuaternion(lastDayDreamControllerOrientation, newOrientation, speedPerFrame, lastDayDreamControllerOrientation);
        }
    }

    /**
     * Sends DOWN on every poll while a button is held and one UP on release. Example: held for
     * three polls gives DOWN, DOWN, DOWN, then UP.
     */
    private void updateState(int source, boolean state, float x, float y, float z, long time) {
        if (buttonStates[source] != state || state) {
            buttonStates[source] = state;
            touchListener.touchAction(source, state ? TouchInfo.ACTION_DOWN : TouchInfo.ACTION_UP, x, y, z, time, focusedControl);
        }
    }

    /**
     * autoclick is recomputed on every call, even for the same control, so onUpdate can start or
     * stop dwell without a change of focus.
     */
    public void setFocusedControl(@Nullable Control focusedControl, boolean isAutoclickEnabled) {
        autoclick = isAutoclickEnabled
                && (focusedControl != null)
                && focusedControl.isAutoClickAvailable();
        if (this.focusedControl == focusedControl) {
            return;
        }

        this.focusedControl = focusedControl;
        if (this.focusedControl == null) {
            hideCursorProgress();
        } else if (autoclick) {
            showCursorProgress();
        } else {
            hideCursorProgress();
        }
    }

    /**
     * Values of 0 or below give the normal look and values of 1 or above the selected look;
     * between them, color, alpha and size blend by the eased value. An unchanged value returns
     * early.
     */
    private void setCursorProgress(float value) {
        if (currentCursorProgress == value) {
            return;
        }
        currentCursorProgress = value;

        if (value <= 0) {
            cursor.setColor(normalColor[0], normalColor[1], normalColor[2]);
            cursor.setAlpha(normalColor[3]);
            cursor.setSize(normalSize, normalSize);
            cursor.setColor(normalColor[0], normalColor[1], normalColor[2]);
        } else if (value >= 1) {
            cursor.setColor(selectedColor[0], selectedColor[1], selectedColor[2]);
            cursor.setAlpha(selectedColor[3]);
            cursor.setSize(selectedSize, selectedSize);
        } else {
            final float interpolatedValue = (interpolator.getInterpolation(value));
            final float r = Utilities.interpolate(interpolatedValue, 0, 1, normalColor[0], selectedColor[0]);
            final float g = Utilities.interpolate(interpolatedValue, 0, 1, normalColor[1], selectedColor[1]);
            final float b = Utilities.interpolate(interpolatedValue, 0, 1, normalColor[2], selectedColor[2]);
            final float a = Utilities.interpolate(interpolatedValue, 0, 1, normalColor[3], selectedColor[3]);
            final float s = Utilities.interpolate(interpolatedValue, 0, 1, normalSize, selectedSize);

            cursor.setColor(r, g, b);
            cursor.setAlpha(a);
            cursor.setSize(s, s);
        }
    }

    /**
     * Clearing buttonStates means that a button released afterward sends no UP event.
     */
    public void reset() {
        Arrays.fill(buttonStates, false);
        focusedControl = null;
        hideCursorProgress();
    }

    /**
     * Makes the next Daydream frames snap to the live orientation; see interpolateCursorMove.
     */
    public void resetPosition() {
        isPositionReseted = true;
        lastRecenterClick = System.currentTimeMillis();
    }

    /**
     * Focus is cleared before dispatch, so dwell cannot fire again on the control until
     * setFocusedControl passes it in again. The captured control still gets DOWN and then UP at
     * the cursor point.
     */
    private void emulateClick() {
        hideCursorProgress();
        final float[] p = getPoint();
        Control control = focusedControl;
        focusedControl = null;
        touchListener.touchAction(TouchInfo.SOURCE_CLICK, TouchInfo.ACTION_DOWN, p[0], p[1], p[2], System.currentTimeMillis(), control);
        touchListener.touchAction(TouchInfo.SOURCE_CLICK, TouchInfo.ACTION_UP, p[0], p[1], p[2], System.currentTimeMillis(), control);
    }

    /**
     * The cursor position transformed by its own model matrix, returned in a new array.
     */
    private float[] getPoint() {
        float[] point = {getX(), getY(), getZ(), 1f};
        Matrix.multiplyMV(point, 0, getMatrix(), 0, point, 0);
        return point;
    }

    private boolean isDayDreamControllerAvailable() {
        return controllerEventsManager != null && controllerEventsManager.isControllerAvailable();
    }

    public void setControllerEventsManager(ControllerEventsManager controllerEventsManager) {
        this.controllerEventsManager = controllerEventsManager;
    }

    /**
     * Forwards screen touches as clicks at the cursor point; a release also cancels dwell.
     */
    public void onScreenTouched(boolean state) {
        final float[] p = getPoint();
        touchListener.touchAction(TouchInfo.SOURCE_CLICK, state ? TouchInfo.ACTION_DOWN : TouchInfo.ACTION_UP, p[0], p[1], p[2], System.currentTimeMillis(), focusedControl);
        if (!state) {
            hideCursorProgress();
        }
    }

    public boolean isQRControllerAvailable(QRController qrController) {
        return qrController != null && qrController.getStatus() == QRController.STATUS_AVAILABLE;
    }

    public boolean isAnyQRControllerAvailable() {
        for (QRController qrController : qrControllers) {
            if (qrController != null && qrController.getStatus() == QRController.STATUS_AVAILABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * False only in ray-provider mode while the provider has no ray.
     */
    public boolean isCursorAvailable() {
        return rayProvider == null || rayProvider.isRayAvailable();
    }

    /**
     * Passing null hands control back to QR, Daydream or gaze input.
     */
    public void setRayProvider(IRayProvider provider) {
        rayProvider = provider;
    }
}
