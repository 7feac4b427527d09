/*
 * Shows a comments list panel with a dark backing, a clickable close strip below it and a back
 * action. A click on the close strip only sets forceExit; onUpdate later sees the flag and
 * dismisses the scene, so dismissal happens during the frame update rather than inside the click
 * callback. The embedded CommentsListFragment shares this scene's EventBus and receives the uid
 * given to setUid, which must be called before onCreate. The scene registers as a sticky
 * subscriber in onStart and unregisters in onStop.
 */
package com.bravebex.remote.scenes;

import android.view.LayoutInflater;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.remote.fragments.CommentsListFragment;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class CommentsListScene extends ActionsScene {
    protected RectangleControl closeBackgroundControl;
    protected final EventBus eventBus = EventBus.getDefault();
    /**
     * Set by the close strip's click and consumed by onUpdate, which performs the actual dismiss.
     */
    protected boolean forceExit = false;
    protected ArrayList<ResourceItem> items = null;
    private CommentsListFragment commentsFragment;
    protected int status = -1;
    protected TextboxControl emptyLabel = null;
    protected String uid = null;

    protected final LayoutInflater inflater;

    public CommentsListScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        // Must be set before onCreate, which sizes every child from these values.
        setSize(21.0f, 18.0f);

        inflater = LayoutInflater.from(resourcesManager.getContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        float width = getWidth();
        float height = getHeight();
        float halfWidth = width / 2;
        // 1.5707964 is π/2 radians, which is 90 degrees.
        setRangeY(1.5707964f);

        // The backing is centered on the origin: with a 21 by 18 size it spans x from -10.5 and y
        // from -9.
        RectangleControl backControl = addRectangle(
                -halfWidth, -height / 2, 0.2f, width, height
        );
        backControl.setClickable(true);
        backControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // Swallows clicks on the background.
            }
        });

        // The strip is 3 units tall and offset 0.3 from the backing's bottom edge, with the same
        // width as the backing.
        closeBackgroundControl = addRectangle(
                -halfWidth, backControl.getBottom() + 0.3f, 0.2f, width, 3.0f
        );
        closeBackgroundControl.setAutoClick(true);
        closeBackgroundControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                forceExit = true;
            }
        });

        Control closeLabel = addLabel(
                0, closeBackgroundControl.getTop() + 1.5f, 0.8f, getString(R.string.click_to_close)
        );
        // The label neither takes focus nor takes clicks, so gazing or clicking over the text
        // reaches the strip beneath it.
        closeLabel.setClickable(false);
        closeLabel.setFocusable(false);


        commentsFragment = new CommentsListFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        // The fragment is centered on the origin and is 2 units shorter than the panel, which with
        // the default size makes it 21 by 16.
        ControlsBuilder.setBaseProperties(commentsFragment, 0, 0, 0, 0.5f, 0.5f, width, height - 2);
        commentsFragment.setEventBus(eventBus);
        // uid is read only here, so a later setUid call does not reach the fragment.
        commentsFragment.setResourceUid(uid);
        commentsFragment.setEmotionSize(1.2F);
        commentsFragment.setSortIndex(3);
        addControl(commentsFragment);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    private RectangleControl addRectangle(float x, float y, float z, float width, float height) {
        RectangleControl rectangleControl = ControlsBuilder.createRectangle(
                x, y, z, 0, 0, width, height, 0xff1e1e1e, false
        );
        // Every rectangle uses the same dark grey at 70% opacity.
        rectangleControl.setAlpha(0.7f);
        addControl(rectangleControl);
        return rectangleControl;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // A sticky registration also delivers the most recent sticky events right away.
            // Failures are printed rather than thrown.
            eventBus.registerSticky(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }

    @Override
    public void onActionClicked(int action) {
        super.onActionClicked(action);
        switch (action){
            case 0:
                onBack();
                break;
        }
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        if (forceExit) {
            // The flag is cleared before dismiss so that a following frame cannot dismiss the
            // scene a second time.
            forceExit = false;
            dismiss();
        }
    }

    private TextboxControl addLabel(float x, float y, float height, String text) {
        // A zero width combined with auto-width lets the label grow to fit its white text.
        TextboxControl control = ControlsBuilder.createTextboxControl(
                x, y, 0, 0.5f, 0.5f, 0, height, 0xffffffff, 5, text
        );
        control.setTextAutowidth(true);
        control.setGravityCenter();
        addControl(control);

        return control;
    }
}
