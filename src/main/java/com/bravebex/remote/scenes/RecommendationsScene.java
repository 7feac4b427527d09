/*
 * Hosts a recommendations fragment with a back action and closes itself when the user asks to
 * compose a comment. The setters only store values, and onCreate copies them into the fragment, so
 * they take effect only when called before onCreate.
 */
package com.bravebex.remote.scenes;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.remote.events.RemoteVideoCommentsActionEvent;
import com.bravebex.remote.fragments.OnRemoteVideoClickListener;
import com.bravebex.remote.fragments.RecommendationsFragment;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RecommendationsScene extends ActionsScene {
    private RecommendationsFragment recommendationsFragment;
    private String watchedVideoUid;
    /**
     * Count passed to the fragment when setQuantityToRecommend is not called.
     */
    private int quantityToRecommend = 18;
    /**
     * The fragment receives the bus held at onCreate, while the compose listener reads this field
     * when it is clicked.
     */
    private EventBus eventBus = EventBus.getDefault();
    private OnControlClick replyClickListener = null;
    private OnRemoteVideoClickListener remoteVideoClickListener = null;
    private RemoteVideoItemDescription watchedVideoDescription;

    public RecommendationsScene(final SceneManager sceneManager,
                                final ResourcesManager resourcesManager,
                                final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setRangeY(2.3561945f);

        recommendationsFragment = new RecommendationsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        ControlsBuilder.setBaseProperties(recommendationsFragment, 0, 0, 0.0f, 0.5f, 0.5f, 31f, 22f);
        recommendationsFragment.setEventBus(eventBus);
        recommendationsFragment.setQuantityToRecommend(quantityToRecommend);
        recommendationsFragment.setWatchedVideoDescription(watchedVideoDescription);
        recommendationsFragment.setWatchedVideoUid(watchedVideoUid);
        recommendationsFragment.setOnReplyClickListener(replyClickListener);
        recommendationsFragment.setOnRemoteVideoClickListener(remoteVideoClickListener);
        recommendationsFragment.setOnComposeCommentListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // Dismisses this scene first, then posts a compose-comment action on the bus.
                dismiss();
                eventBus.post(new RemoteVideoCommentsActionEvent(RemoteVideoCommentsActionEvent.ACTION_COMPOSE_COMMENT));
            }
        });
        addControl(recommendationsFragment);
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

    /**
     * A value stored after onCreate does not reach the fragment, which has already been built.
     */
    public void setQuantityToRecommend(int quantity) {
        this.quantityToRecommend = quantity;
    }

    public void setWatchedVideoUid(String uid) {
        this.watchedVideoUid = uid;
    }

    /**
     * Replacing the bus after onCreate affects only later compose events, not the fragment.
     */
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setWatchedVideoDescription(RemoteVideoItemDescription description) {
        watchedVideoDescription = description;
    }

    public void setOnReplyClickListener(final OnControlClick replyClickListener) {
        this.replyClickListener = replyClickListener;
    }

    public void setOnRemoteVideoClickListener(final OnRemoteVideoClickListener clickListener) {
        this.remoteVideoClickListener = clickListener;
    }
}
