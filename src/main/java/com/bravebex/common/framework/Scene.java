/*
 * Runs one 3D scene: a group of controls driven through onCreate, onStart, onUpdate/onDraw, onStop
 * and onDestroy, with a per-frame focus search along the cursor ray that picks the control under
 * the cursor. FrameLayout children are also kept in a separate list so start and stop events reach
 * them. Dialogue scenes are queued and shown one at a time; the current dialogue takes focus,
 * touch, click, back, update and draw, while this scene is animated to its inactive distance and
 * alpha. Head orientation arrives through fixRotate, and per-axis ranges decide whether and how
 * far the scene turns to follow it. The started flag, set in onStart and cleared in onStop, gates
 * drawing, focus and dialogue start.
 */
package com.bravebex.common.framework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.components.Ray;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ControlsGroup;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.opengl.GLUtils;
import com.bravebex.common.specialized.FreezableArrayList;
import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;

public class Scene extends ControlsGroup {
    /**
     * Multiplied by the z distance to travel to get the animation duration; a move of 2 units
     * along z lasts 40.
     */
    private static final float SHOW_DISTANCE_ANIMATION_TIME = 20;
    /**
     * Multiplied by the alpha difference to get the fade duration; fading from 1 to 0.3 lasts 0.7
     * * 400 = 280.
     */
    private static final float ALPHA_ANIMATION_TIME = 400;
    private static final String TAG = Scene.class.getSimpleName();

    /**
     * Holds only the FrameLayout children so start and stop can be forwarded to them. Every change
     * and every walk over the list is wrapped in freeze/unfreeze.
     */
    private final FreezableArrayList<FrameLayout> layouts = new FreezableArrayList<>();

    /**
     * The active pair applies when no dialogue is on top; the inactive pair is animated to while a
     * dialogue is current.
     */
    private float activeSceneDistance = Constants.DEFAULT_SCENE_Z;
    private float inactiveSceneDistance = Constants.DEFAULT_INACTIVE_SCENE_Z;
    private float activeSceneAlpha = 1f;
    private float inactiveSceneAlpha = 0.3f;

    /**
     * started gates drawing and focus, and decides whether layouts added or removed later get
     * onStart or onStop right away.
     */
    private boolean started = false, autoclickEnabled = true, cursorVisible = true, recenterVisible = true;

    /**
     * When true and the cursor is hidden, getFocusedItem neither focuses nor unfocuses any control
     * and returns null.
     */
    private boolean disableFocusWithoutCursor = true;

    /**
     * Set by showDialogue on the dialogue; dismiss goes through it so the parent can show the next
     * queued dialogue.
     */
    private Scene parentScene = null;

    /**
     * currentDialogue is the one being shown; dialogues holds the ones still waiting, oldest
     * first.
     */
    private DialogueScene currentDialogue = null;
    private ArrayList<DialogueScene> dialogues = null;
    private RecenterListener recenterListener = null;

    private Bundle details;

    public Scene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setParentScene(Scene parentScene) {
        this.parentScene = parentScene;
    }

    public void setActiveSceneDistance(float z) {
        activeSceneDistance = z;
    }

    public void setInactiveSceneDistance(float z) {
        inactiveSceneDistance = z;
    }

    public void setActiveSceneAlpha(float alpha) {
        activeSceneAlpha = alpha;
    }

    public void setInactiveSceneAlpha(float alpha) {
        inactiveSceneAlpha = alpha;
    }

    public void onCreate() {
        if(HLog.isAvailable())
            HLog.d(TAG, "onCreate: "+this);

        // Autoclick is re-read from the resources manager here and again in every onStart.
        autoclickEnabled = resourcesManager.getAutoclick();
        // By default getTutorial returns null, so nothing is shown unless a subclass overrides
        // both methods.
        if(!isTutorialShown())
            showTutorial();
    }

    public void onStart() {
        setZ(activeSceneDistance);

        // lastAngleY is recorded in onStop, so the yaw offset between the scene and the head at
        // stop time is subtracted from the axis when the scene starts again.
        if(lastAngleY!=0)
            setAxisY(getAxisY()-lastAngleY);

        // Must be set before startCurrentDialogue, which does nothing while started is false.
        started = true;
        autoclickEnabled = resourcesManager.getAutoclick();
        startCurrentDialogue();

        if (layouts.size() > 0) {
            // The count is taken after freezing so the loop walks a fixed set even if a layout's
            // onStart adds or removes layouts.
            layouts.freeze();
            int count = layouts.size();
            for (int i = 0; i < count; ++i)
                layouts.get(i).onStart();
            layouts.unfreeze();
        }
    }

    /**
     * Needs both a current dialogue and a started scene; it starts the dialogue and pushes this
     * scene back to the inactive distance and alpha.
     */
    private void startCurrentDialogue() {
        if(currentDialogue!=null && started) {
            currentDialogue.scene.onStart();
            showDistanceAnimation(inactiveSceneDistance, inactiveSceneAlpha);
        }
    }

    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);

        // The dialogue is updated after this scene's own children.
        if (currentDialogue != null)
            currentDialogue.scene.onUpdate(dt);
    }

    /**
     * While a dialogue is current, the search is handed to it entirely and this scene's controls
     * keep whatever focus state they had. Otherwise children are walked from last to first, so the
     * last added child that is hit wins the return value. For 3 children, rev takes 2, 1, 0. Every
     * hit control is focused, every other is unfocused. Controls in FOCUS_EVENTS_MODE_ALL get
     * focus or unfocus on every call, not only on a change.
     */
    protected Control getFocusedItem(final @NonNull Ray cursorRay) {
        Control output_control = null;
        if (isStarted()) { //NOTE: important
            final float[] view = getViewCache();
            if (view != null) {
                if (currentDialogue != null)
                    output_control = currentDialogue.scene.getFocusedItem(cursorRay);
                else if (isCursorVisible() || !isDisableFocusWithoutCursor()) {
                    // A zero ray counts as a miss for every child, so all focused children get
                    // unfocused.
                    final boolean is_zero = cursorRay.isZero();
                    Control control;
                    int rev;
                    final int count = getChildrenCount();
                    for (int i = 0; i < count; ++i) {
                        rev = count - i - 1;
                        control = getControl(rev);

                        if (!is_zero && control.isInViewBounds() && control.isLookingAtObject(view, cursorRay)) {
                            // Only the first hit sets the result; later hits are still focused but
                            // not returned.
                            if (output_control == null)
                                output_control = control.getFocus();
                            if (!control.isFocused() || control.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                                control.focus();
                            }
                        } else if (control.isFocused() || control.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                            control.unfocus();
                        }
                    }
                }
            }
        }
        return output_control;
    }

    public void onStop() {
        // Layouts are stopped first, then the dialogue, and started is cleared last.
        sendEventForLayouts(false);
        if (currentDialogue != null)
            currentDialogue.scene.onStop();
        started = false;
        final float[] euler = getEuler();
        // Stores the yaw delta between axisY and the current head yaw, used by onStart to re-align
        // the scene.
        if(euler!=null)
            lastAngleY = GLUtils.calcDelta(axisY, euler[1]);
    }

    /**
     * isStart picks onStart or onStop for every layout; the list is frozen while it is walked, as
     * in onStart.
     */
    private void sendEventForLayouts(boolean isStart) {
        if (layouts.size() > 0) {
            layouts.freeze();
            int count = layouts.size();
            for (int i = 0; i < count; ++i) {
                if (isStart)
                    layouts.get(i).onStart();
                else
                    layouts.get(i).onStop();
            }
            layouts.unfreeze();
        }
    }

    public void onDestroy() {
        if(HLog.isAvailable())
            HLog.d(TAG, "onDestroy");
        // removeAllControls stops layouts only if the scene is still started. dismissDialogue then
        // stops and destroys the current dialogue.
        removeAllControls();
        dismissDialogue();

        // Queued dialogues that never became current are dropped; they never got onCreate, so they
        // get no onDestroy either.
        if(dialogues!=null)
            dialogues = null;
    }

    @Override
    public void onDraw(GlEngine engine, float[] view, float[] headView, float[] perspective, int eye) {
        // Nothing is drawn before onStart or after onStop.
        if (started) {
            // A dialogue shown with hideParent suppresses this scene's own drawing; the dialogue
            // is drawn after it in either case.
            if (currentDialogue == null || !currentDialogue.isHideParent)
                super.onDraw(engine, view, headView, perspective, eye);

            if (currentDialogue != null) {
                currentDialogue.scene.onDraw(engine, view, headView, perspective, eye);
            }
        }
    }

    /**
     * The dialogue is rotated first so its axes are current. This scene then copies those axes, so
     * it follows the dialogue's orientation while a dialogue is shown.
     */
    protected void fixRotate(final float[] euler) {
        setEuler(euler);
        if (currentDialogue != null) {
            currentDialogue.scene.fixRotate(euler);
            fixRotate(euler, currentDialogue.scene);
        } else
            fixRotate(euler, null);
    }

    /**
     * Without a dialogue, the touch goes to the control where it began, not to the focused one. It
     * is still handled only when some control is focused, and otherwise it returns false.
     */
    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control focusedControl) {
        boolean handled;
        if (currentDialogue != null)
            handled = currentDialogue.scene.onTouchEvent(touchInfo, focusedControl);
        else {
            Control initialControl;
            handled = focusedControl != null
                    && (initialControl = touchInfo.getInitialControl()) != null
                    && initialControl.onTouchEvent(touchInfo, focusedControl);
        }
        return handled;
    }

    /**
     * A current dialogue takes every click, even when it does not handle it. Otherwise the focused
     * control is clicked only if it is clickable.
     */
    public boolean onClick(@Nullable Control focusedControl) {
        boolean handled = false;
        if (currentDialogue != null)
            handled = currentDialogue.scene.onClick(focusedControl);
        else if (focusedControl != null && focusedControl.isClickable()) {
            focusedControl.click();
            handled = true;
        }
        return handled;
    }

    private @Nullable String tag = null;

    public @Nullable String getTag() {
        return tag;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }


    /**
     * Does nothing when the alpha already equals the target. Fading down uses the decelerate
     * interpolator and fading up the accelerate one. The animation key is "alpha" plus this
     * scene's hash.
     */
    public void setTargetAlpha(final float target_alpha) {
        if (target_alpha != getAlpha()) {
            sceneManager.startAnimation(
                    new Animation() {
                        float start_alpha = 0;
                        private long duration;

                        @Override
                        public long getStartDelay() {
                            return 0;
                        }

                        @Override
                        public int getLoops() {
                            return 1;
                        }

                        @Override
                        public long getDuration() {
                            return duration;
                        }

                        @Override
                        public void onStart(Entity target) {
                            // The start alpha is read when the animation begins, not when it is
                            // requested, so the duration matches the distance actually left.
                            start_alpha = target.getFloatValue("alpha");
                            float delta = Math.abs(start_alpha - target_alpha);
                            duration = (long) (ALPHA_ANIMATION_TIME * delta);
                        }

                        @Override
                        public void onAnimate(Entity target, float time) {
                            target.setFloatValue("alpha", Utilities.interpolate(time, 0, 1, start_alpha, target_alpha));
                        }

                        @Override
                        public void onStop(Entity target) {

                        }

                        @Override
                        public void onCancelled(Entity target) {

                        }
                    },
                    this, "alpha" + hashCode(),
                    getAlpha() > target_alpha ?
                            resourcesManager.getDecelerateInterpolator() :
                            resourcesManager.getAccelerateInterpolator());
        }
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }
    /**
     * Looks only one dialogue level deep.
     */
    boolean isSceneOrDialogueCursorVisible(){
        return isCursorVisible() || ((currentDialogue != null) && currentDialogue.scene.isCursorVisible());
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    public boolean isDisableFocusWithoutCursor() {
        return disableFocusWithoutCursor;
    }

    public void setDisableFocusWithoutCursor(boolean disableFocusWithoutCursor) {
        this.disableFocusWithoutCursor = disableFocusWithoutCursor;
    }

    public void setRecenterVisible(boolean recenterEnabled) {
        this.recenterVisible = recenterEnabled;
    }

    public boolean isRecenterVisible() {
        return recenterVisible;
    }

    /**
     * Both hooks are meant for subclasses; with these defaults onCreate shows no tutorial.
     */
    public Scene getTutorial(){
        return null;
    }

    public boolean isTutorialShown(){
        return false;
    }

    public void showTutorial(){
        Scene tutorial = getTutorial();
        if(tutorial != null){
            // The tutorial is queued as a dialogue that keeps the parent drawn.
            showDialogue(tutorial, false);
        }
    }

    /**
     * Hands the scene to the scene manager instead of queuing it as a dialogue.
     */
    public void show(@NonNull Scene dialogue) {
        getSceneManager().show(dialogue);
    }

    /**
     * Null is ignored. Each dialogue gets this scene as its parent and is queued. It is shown at
     * once only if no dialogue is current; otherwise it waits until the current one is hidden.
     */
    public void showDialogue(final Scene dialogue, boolean hideParent) {
        if (dialogue != null) {
            if (dialogues == null)
                dialogues = new ArrayList<>();
            dialogue.setParentScene(this);
            dialogues.add(new DialogueScene(dialogue, hideParent));
            if (currentDialogue == null) {
                showDialogue();
            }
        }
    }

    /**
     * Takes the oldest queued dialogue, creates it and turns it to the current head yaw so it
     * appears where the user is looking. The yaw comes from this scene's euler or, if that is
     * null, from the scene manager. The dialogue is started only if this scene is started;
     * otherwise onStart starts it later. Returns true only when a dialogue became current.
     */
    private boolean showDialogue() {
        boolean result = false;
        if (currentDialogue == null && dialogues != null && !dialogues.isEmpty()) {
            currentDialogue = dialogues.remove(0);
            currentDialogue.scene.onCreate();
            float[] euler = getEuler();
            if(euler==null)
                euler = sceneManager.getEuler();
            if(euler!=null)
                currentDialogue.scene.setAxisY(euler[1]);
            startCurrentDialogue();
            result = true;
        }
        return result;
    }

    /**
     * Called through the dialogue's dismiss. If no queued dialogue follows, this scene animates
     * back to its active distance and alpha.
     */
    protected void hideDialogue() {
        dismissDialogue();
        if (!showDialogue())
            showDistanceAnimation(activeSceneDistance, activeSceneAlpha);
    }

    @Override
    public void addControl(Control control) {
        super.addControl(control);

        // FrameLayouts are also tracked so lifecycle events reach them.
        if (control instanceof FrameLayout) {
            FrameLayout layout = ((FrameLayout) control);
            layouts.freeze();
            layouts.add(layout);
            layouts.unfreeze();

            // layouts added after the scene has started are started right away
            if (started)
                layout.onStart();
        }
    }

    @Override
    public void removeControl(Control control) {
        super.removeControl(control);

        if (control instanceof FrameLayout) {
            FrameLayout layout = ((FrameLayout) control);
            layouts.freeze();
            layouts.remove(layout);
            layouts.unfreeze();

            // A layout removed from a started scene is stopped so it does not stay running.
            if (started)
                layout.onStop();
        }
    }

    /**
     * Layouts are stopped before the list is cleared, since afterwards they would no longer be
     * reachable.
     */
    @Override public void removeAllControls() {
        super.removeAllControls();

        if (started)
            sendEventForLayouts(false);

        layouts.freeze();
        layouts.clear();
        layouts.unfreeze();
    }

    /**
     * Animates z and alpha together, with the duration proportional to the z distance: from -3 to
     * -5 it lasts 2 * 20 = 40. The decelerate interpolator is used when the target z is lower.
     * When z already equals the target, any running animation under the same key is stopped and
     * alpha is not changed.
     */
    private void showDistanceAnimation(final float target_z, final float target_alpha) {
        if(getZ()!=target_z) {
            sceneManager.startAnimation(
                    new Animation() {
                        float start_z = 0;
                        float start_alpha = 0;
                        private long duration;

                        @Override
                        public long getStartDelay() {
                            return 0;
                        }

                        @Override
                        public int getLoops() {
                            return 1;
                        }

                        @Override
                        public long getDuration() {
                            return duration;
                        }

                        @Override
                        public void onStart(Entity target) {
                            // Start values are read when the animation begins, so an interrupted
                            // move continues from where it is.
                            start_z = target.getFloatValue("z");
                            start_alpha = target.getFloatValue("alpha");
                            float delta = Math.abs(start_z - target_z);
                            duration = (long) (SHOW_DISTANCE_ANIMATION_TIME * delta);
                        }

                        @Override
                        public void onAnimate(Entity target, float percent) {
                            target.setFloatValue("z", Utilities.interpolate(percent, 0, 1, start_z, target_z));
                            target.setFloatValue("alpha", Utilities.interpolate(percent, 0, 1, start_alpha, target_alpha));
                        }

                        @Override
                        public void onStop(Entity target) {

                        }

                        @Override
                        public void onCancelled(Entity target) {

                        }
                    },
                    this, "distance"+hashCode(),
                    getZ() > target_z ?
                            resourcesManager.getDecelerateInterpolator() :
                            resourcesManager.getAccelerateInterpolator());
        }
        else
            sceneManager.stopAnimation("distance"+hashCode());
    }

    /**
     * Stops and destroys the current dialogue but does not start the next one; hideDialogue does
     * that.
     */
    protected void dismissDialogue() {
        if (currentDialogue != null) {
            currentDialogue.scene.onStop();
            currentDialogue.scene.onDestroy();
            currentDialogue = null;
        }
    }

    /**
     * A dialogue returns control to its parent; a top-level scene is removed by the scene manager.
     */
    public void dismiss() {
        if (parentScene != null)
            parentScene.hideDialogue();
        else
            sceneManager.dismissScene(this);
    }

    /**
     * Back is passed down to the innermost dialogue, which then dismisses itself through its
     * parent.
     */
    public void onBack() {
        if (currentDialogue != null)
            currentDialogue.onBack();
        else
            dismiss();
    }

    /**
     * The X axis angle is added to the base pre-rotation, while Y and Z are subtracted.
     */
    @Override
    public float getPreRotateX() {
        return super.getPreRotateX() + axisXDegree;
    }

    @Override
    public float getPreRotateY() {
        return super.getPreRotateY() - axisYDegree;
    }

    @Override
    public float getPreRotateZ() {
        return super.getPreRotateZ() - axisZDegree;
    }

    public float getAxisY() {
        return axisY;
    }

    public float getAxisX() {
        return axisX;
    }

    public float getAxisZ() {
        return axisZ;
    }

    /**
     * With a dialogue, the axes are copied from it and no onOverRange hook fires. Otherwise, for
     * each axis, a range of PI2 or more leaves the axis fixed. A range of 0 snaps the axis to the
     * head angle. A range in between moves the axis by GLUtils.calcDelta with that range. Each
     * moved axis is then wrapped into [0, PI2) by adding or subtracting PI2.
     */
    private void fixRotate(final float[] euler, final Scene dialogue) {
        setEuler(euler);

        float tax = axisX;
        float tay = axisY;
        float taz = axisZ;

        if(dialogue!=null){
            axisX = dialogue.getAxisX() ;
            axisY = dialogue.getAxisY() ;
            axisZ = dialogue.getAxisZ() ;
        } else {
            if (rangeX < PI2) {
                if(rangeX == 0)
                    axisX = euler[0];
                else
                    axisX += GLUtils.calcDelta(axisX, euler[0], rangeX);
                while (axisX >= PI2)
                    axisX -= PI2;
                while (axisX < 0)
                    axisX += PI2;
            }

            if (rangeY < PI2) {
                if(rangeY == 0)
                    axisY = euler[1];
                else
                    axisY += GLUtils.calcDelta(axisY, euler[1], rangeY);
                while (axisY >= PI2)
                    axisY -= PI2;
                while (axisY < 0)
                    axisY += PI2;
            }

            if (rangeZ < PI2) {
                if(rangeZ == 0)
                    axisZ = euler[2];
                else
                    axisZ += GLUtils.calcDelta(axisZ, euler[2], rangeZ);
                while (axisZ >= PI2)
                    axisZ -= PI2;
                while (axisZ < 0)
                    axisZ += PI2;
            }
        }

        // Degree copies and the changed flag are updated only when an axis actually moved.
        if(tax!=axisX || tay!=axisY || taz!=axisZ) {
            axisXDegree = (float) Math.toDegrees(axisX);
            axisYDegree = (float) Math.toDegrees(axisY);
            axisZDegree = (float) Math.toDegrees(axisZ);

            setChanged(true);
        }

        if (dialogue==null) {
            // Hooks receive the angle difference between the new and old axis, only for axes that
            // moved.
            if (tay != axisY)
                onOverRangeY(Utilities.getDifferenceAngle(axisY, tay));
            if (tax != axisX)
                onOverRangeX(Utilities.getDifferenceAngle(axisX, tax));
            if (taz != axisZ)
                onOverRangeZ(Utilities.getDifferenceAngle(axisZ, taz));
        }
    }

    /**
     * Unlike fixRotate, these setters do no wrapping; the value is stored as given.
     */
    public void setAxisX(float axisX) {
        this.axisX = axisX;
        axisXDegree = (float) Math.toDegrees(this.axisX);
        setChanged(true);
    }

    public void setAxisY(float axisY) {
        this.axisY = axisY;
        axisYDegree = (float) Math.toDegrees(this.axisY);
        setChanged(true);
    }

    public void setAxisZ(float axisZ) {
        this.axisZ = axisZ;
        axisZDegree = (float) Math.toDegrees(this.axisZ);
        setChanged(true);
    }

    private float lastAngleY = 0f;
    /**
     * Ranges default to PI2, so a new scene does not turn with the head until a smaller range is
     * set.
     */
    private float rangeX = PI2, rangeY = PI2, rangeZ = PI2;
    private float axisX = 0, axisY = 0, axisZ = 0, axisXDegree = 0, axisYDegree = 0, axisZDegree = 0;

    /**
     * Empty hooks for subclasses, called from fixRotate when the scene itself turns.
     */
    protected void onOverRangeY(float delta) {
    }
    protected void onOverRangeX(float delta) {
    }
    protected void onOverRangeZ(float delta) {
    }

    public float getRangeX() {
        return rangeX;
    }

    public void setRangeX(float rangeX) {
        this.rangeX = rangeX;
    }

    public float getRangeY() {
        return rangeY;
    }

    public void setRangeY(float rangeY) {
        this.rangeY = rangeY;
    }

    public float getRangeZ() {
        return rangeZ;
    }

    public void setRangeZ(float rangeZ) {
        this.rangeZ = rangeZ;
    }

    /**
     * Leaves rangeZ unchanged.
     */
    public void setRanges(float rangeX, float rangeY) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
    }

    public void setRanges(float rangeX, float rangeY, float rangeZ) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.rangeZ = rangeZ;
    }

    public void resetRanges() {
        rangeX = PI2;
        rangeY = PI2;
        rangeZ = PI2;
    }

    public float getActiveSceneDistance() {
        return activeSceneDistance;
    }

    public float getInactiveSceneDistance() {
        return inactiveSceneDistance;
    }

    public float getActiveSceneAlpha() {
        return activeSceneAlpha;
    }

    public float getInactiveSceneAlpha() {
        return inactiveSceneAlpha;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks the current dialogue, recursively, so the innermost shown scene decides.
     */
    public boolean isAutoclickEnabled() {
        return currentDialogue != null ? currentDialogue.scene.isAutoclickEnabled() : autoclickEnabled;
    }

    public void setAutoclickEnabled(boolean autoclickEnabled) {
        this.autoclickEnabled = autoclickEnabled;
    }

    public Scene getParentScene() {
        return parentScene;
    }

    public DialogueScene getCurrentDialogue() {
        return currentDialogue;
    }

    public boolean hasCurrentDialogue() {
        return currentDialogue != null;
    }

    /**
     * Replaces the current dialogue directly, with no onCreate, onStart, onStop or onDestroy and
     * no change to the queue.
     */
    public void setCurrentDialogue(DialogueScene currentDialogue) {
        this.currentDialogue = currentDialogue;
    }

    /**
     * Pairs a dialogue scene with whether its parent stops drawing while it is shown.
     */
    public static class DialogueScene {
        private final Scene scene;
        private final boolean isHideParent;

        DialogueScene(Scene scene, boolean isHideParent) {
            this.scene = scene;
            this.isHideParent = isHideParent;
        }

        public Scene getScene() {
            return scene;
        }

        public boolean isHideParent() {
            return isHideParent;
        }

        public void onBack() {
            if (scene != null) {
                scene.onBack();
            }
        }
    }

    /**
     * Created on first call and reused, with SceneId set to the runtime class's simple name.
     */
    public Bundle getSceneDetails() {
        if (details == null) {
            details = new Bundle();
            details.putString("SceneId", this.getClass().getSimpleName());
        }

        return details;
    }

    /**
     * Only stored and returned here; this class never calls onRecenter.
     */
    public void setRecenterListener(RecenterListener recenterListener) {
        this.recenterListener = recenterListener;
    }

    public RecenterListener getRecenterListener(){
        return recenterListener;
    }


    public interface RecenterListener {
        void onRecenter();
    }
}
