/*
 * Adds a tilted actions menu to a scene. The menu is a row of labelled icon buttons built from the
 * ActionItem list that getActions returns. The menu is drawn, updated, focused and clicked
 * alongside the scene's own content, and clicks are handled only while fixRotate has set
 * actionsVisible. Its parent is a provider proxied to the scene's own provider, and that provider
 * rebuilds its matrix only when the proxy matrix's hash changes. Subclasses supply the items
 * through getActions and react to them in onActionClicked. onCreate must run before any method
 * that uses actionsMenu, and onDestroy sets it back to null.
 */
package com.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.opengl.Matrix;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.components.Ray;
import com.bravebex.common.controls.ButtonWithLabelControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.menus.ActionsMenuControl;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsScene extends Scene {
    private ParentProvider actionsProvider;

    /**
     * Recomputed on every fixRotate call, so a value given to setActionsVisible lasts only until
     * the next one. It gates menu clicks only; it does not affect drawing.
     */
    protected boolean actionsVisible = false;
    protected boolean actionsEnabled = true;

    private ActionsMenuControl<ButtonWithLabelControl> actionsMenu = null;
    /**
     * Positions in this list equal the button uids set in bindControl.
     */
    private ArrayList<ActionItem> actions = new ArrayList<>();

    /**
     * Compared against euler[0] in fixRotate; only values below it make the actions visible.
     */
    private float actionsThreshold = -0.6f;

    private OnControlClick actionClickListener = new OnControlClick() {

        @Override
        public void click(final Control control) {
            // Maps a button's uid to its position in actions, then passes that item's id, not the
            // position, to onActionClicked.
            onActionClicked(actions.get((int) control.getUid()).getId());
        }
    };

    public ActionsScene(
            final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager
    ) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Gives the menu its own parent transform. Its position getters return 0, so its placement
        // comes from its rotation, scale and pivot values on top of the proxy.
        actionsProvider = new ParentProvider() {
            // Hash of the proxy matrix from the last rebuild; a new hash triggers another rebuild.
            private long proxyHash = 0L;

            @Override
            public float getX() {
                return 0;
            }

            @Override
            public float getY() {
                return 0;
            }

            @Override
            public float getZ() {
                return 0;
            }

            @Override
            public float[] getMatrix() {
                Entity proxy = getProxy();
                // Without a proxy, the inherited matrix is used unchanged.
                if (proxy == null) {
                    return super.getMatrix();
                } else {
                    long hash = Arrays.hashCode(proxy.getMatrix());
                    // The matrix is rebuilt only when the proxy's matrix hash changes. Changes to
                    // this provider's own rotation or scale values are therefore picked up only
                    // after the proxy's matrix changes.
                    if (proxyHash != hash) {
                        proxyHash = hash;
                        // Builds the transform in this order: pre rotations Y, X, Z; then
                        // translate; then post rotations Y, X, Z; then scale; then the pivot
                        // shift. android.opengl.Matrix post-multiplies, so vertices receive these
                        // steps in reverse order, with the pivot shift first. rotateM takes
                        // degrees.
                        Matrix.setIdentityM(matrix, 0);
                        final float preRotateY = getPreRotateY();
                        if (preRotateY != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    preRotateY,
                                    0,
                                    1.0f,
                                    0
                            );
                        }
                        final float preRotateX = getPreRotateX();
                        if (preRotateX != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    preRotateX,
                                    1.0f,
                                    0,
                                    0
                            );
                        }
                        final float preRotateZ = getPreRotateZ();
                        if (preRotateZ != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    preRotateZ,
                                    0,
                                    0,
                                    1.0f
                            );
                        }
                        Matrix.translateM(matrix, 0, getX(), getY(), getZ());

                        final float postRotateY = getPostRotateY();
                        if (postRotateY != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    postRotateY,
                                    0,
                                    1.0f,
                                    0
                            );
                        }
                        final float postRotateX = getPostRotateX();
                        if (postRotateX != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    postRotateX,
                                    1.0f,
                                    0,
                                    0
                            );
                        }
                        final float postRotateZ = getPostRotateZ();
                        if (postRotateZ != 0) {
                            Matrix.rotateM(
                                    matrix,
                                    0,
                                    postRotateZ,
                                    0,
                                    0,
                                    1.0f
                            );
                        }
                        final float s = getScale();
                        // A scale of exactly 1 is skipped only to save work; the result is identical.
                        if (s != 1.0f) {
                            Matrix.scaleM(matrix, 0, s, s, s);
                        }

                        // Moves the pivot point to the origin. For example, a width of 10 with
                        // pivot 0.5 shifts by -5.
                        Matrix.translateM(matrix, 0, -(getWidth() * getPivotX()), -(getHeight() * getPivotY()), 0);
                    }
                    return matrix;
                }
            }
        };
        // Ties the menu's parent to the scene's provider, so the menu follows the scene's matrix.
        actionsProvider.setProxy(provider);

        actionsMenu = new ActionsMenuControl<>(sceneManager, resourcesManager, soundManager);
        actionsMenu.setPivot(0.5f, 0.5f);
        actionsMenu.setCellSize(4, 3.5f);
        // Tilts the menu by -35 around X.
        actionsMenu.setPreRotateX(-35);
        actionsMenu.setPosition(0, 0, Constants.DEFAULT_SCENE_Z);
        actionsMenu.setParent(actionsProvider);
        actionsMenu.setVisibilityChecking(false);
        actionsMenu.setAdapter(new ActionsMenuControl.ActionsMenuAdapter<ButtonWithLabelControl>() {

            @Override
            public int getCount() {
                // The count is read from actions, so replacing the list and calling
                // notifyDataSetInvalidated changes how many buttons the menu shows.
                return actions.size();
            }

            @Override
            public ButtonWithLabelControl createControl(float width, float height) {
                final ButtonWithLabelControl buttonControl = new ButtonWithLabelControl();
                buttonControl.setPivot(0.5f, 0.5f);
                buttonControl.setSize(width, height);
                buttonControl.setImageSize(2.5f, 2.5f);
                buttonControl.setTextPadding(0.4f);
                buttonControl.setTextSize(4.0f, 0.6f);
                return buttonControl;
            }

            @Override
            public void removeControl(final ButtonWithLabelControl holder) {
            }

            @Override
            public void bindControl(final ButtonWithLabelControl buttonControl, final int position) {
                final ActionItem item = actions.get(position);

                // Sets the uid to the list position; actionClickListener relies on this to find
                // the item.
                buttonControl.setUid(position);
                buttonControl.setVisible(true);
                // Decodes both the normal and pressed bitmaps from resources each time a button is
                // bound.
                buttonControl.setImageBitmap(
                        BitmapFactory.decodeResource(resourcesManager.getResources(), item.getNormalIcon()),
                        BitmapFactory.decodeResource(resourcesManager.getResources(), item.getPressedIcon())
                );
                buttonControl.setOnClickListener(actionClickListener);
                buttonControl.setAlpha(1.0f);
                buttonControl.setText(item.getTitle());
            }
        });
        // Must run after the adapter is set, because it calls notifyDataSetInvalidated on the
        // menu. getActions therefore sees the subclass's state as it is at onCreate.
        updateActions();
    }

    @Override
    public boolean onClick(@Nullable final Control control) {
        boolean result;
        // The scene handles the click unless all of these hold: no dialogue is open, actions are
        // enabled and visible, the menu is clickable, and the menu contains the clicked control.
        if (hasCurrentDialogue() || !actionsEnabled || !actionsVisible || !actionsMenu.isClickable() || !actionsMenu.contains(control)) {
            result = super.onClick(control);
        } else {
            actionsMenu.click();
            result = true;
        }
        return result;
    }

    @Override
    public void onDraw(
            @NonNull final GlEngine glEngine,
            @NonNull final float[] view,
            @NonNull final float[] headView,
            @NonNull final float[] perspective,
            final int eye
    ) {
        super.onDraw(glEngine, view, headView, perspective, eye);

        // Drawing is gated by actionsEnabled, not by actionsVisible, so the menu is drawn even
        // while its clicks are ignored.
        if (!hasCurrentDialogue() && isStarted() && actionsEnabled) {
            actionsMenu.onDraw(glEngine, view, headView, perspective, eye);
        }
    }

    @Override
    public void onUpdate(final long timeMs) {
        super.onUpdate(timeMs);

        // The null check covers calls made after onDestroy has cleared the menu.
        if (!hasCurrentDialogue() && actionsMenu != null) {
            actionsMenu.onUpdate(timeMs);
        }
    }

    public void updateActionMenuZPosition() {
        actionsMenu.setZ(Constants.DEFAULT_SCENE_Z);
    }

    @Override
    protected Control getFocusedItem(@NonNull final Ray cursorRay) {
        Control focusedItem = super.getFocusedItem(cursorRay);
        if (hasCurrentDialogue() || !isStarted() || !actionsEnabled) {
            // do nothing
        } else {
            // While the cursor ray hits the menu, the menu's focused child replaces the scene's
            // result. focus() is sent once on entry, or on every call in FOCUS_EVENTS_MODE_ALL;
            // unfocus() follows the same rule on exit.
            if (actionsMenu.isLookingAtObject(getViewCache(), cursorRay)) {
                focusedItem = actionsMenu.getFocus();
                if (!actionsMenu.isFocused() || actionsMenu.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                    actionsMenu.focus();
                }
            } else if (actionsMenu.isFocused() || actionsMenu.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                actionsMenu.unfocus();
            }
        }
        return focusedItem;
    }

    @Override
    public void onDestroy() {
        // The menu is dismissed and released before the scene tears down.
        actionsMenu.dismiss();
        actionsMenu = null;
        super.onDestroy();
    }

    @Override
    protected void fixRotate(float[] euler) {
        super.fixRotate(euler);
        // For example, euler[0] = -0.7 makes the actions visible when no dialogue is open, while
        // -0.5 hides them.
        actionsVisible = !hasCurrentDialogue() && euler[0] < actionsThreshold;
    }

    /**
     * Hook for subclasses; receives the ActionItem id.
     */
    public void onActionClicked(int action) {
    }

    protected void updateActions() {
        // Replaces the list and then tells the menu to rebind every button.
        actions = getActions();
        actionsMenu.notifyDataSetInvalidated();
    }

    protected ArrayList<ActionItem> getActions() {
        // By default there are no actions, so the menu has zero buttons.
        return new ArrayList<>();
    }

    public boolean isActionsVisible() {
        return actionsVisible;
    }

    public void setActionsVisible(boolean actionsVisible) {
        this.actionsVisible = actionsVisible;
    }

    public boolean isActionsEnabled() {
        return actionsEnabled;
    }

    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * Describes one menu button: an id passed to onActionClicked, two drawable resources for the
     * normal and pressed states, and a title that stays null with the three-argument constructor.
     */
    public static class ActionItem {
        private String title = null;
        private int id;
        @DrawableRes
        private int normalIcon;
        @DrawableRes
        private int pressedIcon;

        public ActionItem(int id, @DrawableRes int normalIcon, @DrawableRes int pressedIcon) {
            this.id = id;
            this.normalIcon = normalIcon;
            this.pressedIcon = pressedIcon;
        }

        public ActionItem(int id, @DrawableRes int normalIcon, @DrawableRes int pressedIcon, String title) {
            this.id = id;
            this.normalIcon = normalIcon;
            this.pressedIcon = pressedIcon;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public int getNormalIcon() {
            return normalIcon;
        }

        public int getPressedIcon() {
            return pressedIcon;
        }

        public String getTitle() {
            return title;
        }
    }
}
