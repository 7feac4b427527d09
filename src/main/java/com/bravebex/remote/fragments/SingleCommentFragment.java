/*
 * Shows the comment for the current playback interval over a translucent dark panel. When there is
 * no comment, it shows a centered no-comments text instead, with a compose button and a
 * comments-list button on the right edge. Owners push data through setCurrentItem and
 * setTotalCount; both store the values and call updateVisibility, which does nothing until init
 * has built the controls, so values set earlier take effect at the end of init. The message layout
 * is filled by bindCurrentItem, which runs both when the layout inflates and on each visibility
 * update, because either can happen first. User actions leave the fragment only as
 * RemoteVideoCommentsActionEvent posts on the default EventBus.
 */
package com.bravebex.remote.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.SpriteControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.remote.events.RemoteVideoCommentsActionEvent;
import com.bravebex.video.R;
import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.views.CircleImageView;

import java.util.Locale;

public class SingleCommentFragment extends FrameLayout {
    private static final String TAG = SingleCommentFragment.class.getSimpleName();

    private EventBus eventBus = EventBus.getDefault();
    /**
     * Button uids are 1 for compose and 2 for expand; onButtonClicked dispatches on those uids.
     */
    protected ButtonControl expandCommentsButton, composeCommentButton;
    protected TextboxControl emptyControl;
    protected ViewControl messageControl;

    /**
     * Null means the empty state: the no-comments text is shown and the message view is hidden.
     */
    private ResourceItem currentItem = null;
    private int groupItemCount = 0;
    /**
     * Only controls whether the expand button is visible, which needs a count above zero.
     */
    private int totalCount = 0;
    protected SpriteControl emotionControl;
    private CircleImageView avatarView = null;
    private TextView fullNameView = null;
    private TextView messageView = null;
    private TextView durationView = null;
    private ImageLoaderByViewId imageLoader;

    public SingleCommentFragment(SceneManager manager, ResourcesManager resManager, SoundManager soundManager) {
        super(manager, resManager, soundManager);
        // Bound to R.id.image, the same id the avatar view is looked up by in the inflated message
        // layout.
        imageLoader = new ImageLoaderByViewId(resManager, R.id.image);
    }

    @Override
    public void init() {
        super.init();

        float width = getWidth();
        float height = getHeight();

        {
            // Backdrop with pivot 0,0 and the frame's full size; its click composes only in the
            // empty state, so tapping a shown comment does nothing here.
            final RectangleControl rectangleControl = new RectangleControl();
            rectangleControl.setZ(0.2f);
            rectangleControl.setPivot(0, 0);
            rectangleControl.setSize(width, height);
            rectangleControl.setColor(0.12f, 0.12f, 0.12f);
            rectangleControl.setAlpha(0.7f);
            rectangleControl.setAutoClick(false);
            rectangleControl.setOnClickListener(new OnControlClick() {
                @Override
                public void click(final Control control) {
                    if(currentItem == null) {
                        postComposeEvent();
                    }
                }
            });
            addControl(rectangleControl);
        }

        messageControl = new ViewControl(getResourcesManager());
        messageControl.setPivot(0, 0);
        // The width leaves 1.3 units, the button size, free on the right so the message does not
        // run under the button column.
        messageControl.setFixedSize(width - 1.3f, height);
        messageControl.setLayoutId(R.layout.youtube_single_message);
        messageControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull final View root) {

                avatarView = (CircleImageView) root.findViewById(R.id.image);
                fullNameView = (TextView) root.findViewById(R.id.fullName);
                durationView = (TextView) root.findViewById(R.id.duration);
                messageView = (TextView) root.findViewById(R.id.message);

                // The item may have been set before inflation finished, so binding here fills the
                // views as soon as they exist.
                bindCurrentItem();
            }
        });
        addControl(messageControl);

        // A centered pivot at width - 0.65 puts each 1.3-unit button flush with the right edge;
        // the buttons sit 0.6 from the top and bottom.
        expandCommentsButton = createButton(width - 0.65f, 0.6f, "comments_list_icon_normal", "comments_list_icon_active", 2);
        composeCommentButton = createButton(
                width - 0.65f,
                height - 0.6f, "add_comment_icon_normal", "add_comment_icon_active", 1);

        emptyControl = createTextbox(width / 2, height / 2, getResourcesManager().getString(R.string.timeline_no_comments));

        // The empty text doubles as a compose shortcut.
        emptyControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
                postComposeEvent();
            }
        });

        // Starts transparent and stays so until bindCurrentItem finds a sprite for the comment's
        // emoji.
        emotionControl = new SpriteControl();
        emotionControl.setAlpha(0f);
        emotionControl.setSize(1f, 1f);
        emotionControl.setPivot(0.5f, 0.5f);
        emotionControl.setPosition(1.7f, height - 0.65f, 0f);
        emotionControl.setSortIndex(10);
        addControl(emotionControl);

        invalidateSize();

        // Applies any item or count that setCurrentItem or setTotalCount stored before init ran.
        updateVisibility();
    }

    /**
     * Returns without change when any view or the item is missing. The item payload must hold a
     * nested "payload" bundle (the shape TimelineFragment.addComment builds) carrying "message"
     * and an optional "emoji", and the item needs both a creator name and a creator uid; otherwise
     * the views keep their previous content.
     */
    private void bindCurrentItem() {
        if(avatarView != null && fullNameView != null && messageView != null && currentItem != null) {

            Bundle bundle = currentItem.getPayload();
            if(bundle != null) {

                bundle = bundle.getBundle("payload");

                final String name = currentItem.getCreator();
                final String uid = currentItem.getCreatorUid();

                if(bundle != null && name != null && uid != null) {
                    messageView.setText(bundle.getString("message", ""));
                    fullNameView.setText(name);
                    durationView.setText(Utilities.getReadableDuration(currentItem.getCreated()));

                    final String emotion = bundle.getString("emoji", null);
                    final Sprite sprite;

                    if(!TextUtils.isEmpty(emotion)) {
                        // An emoji value such as "wave" looks up the sprite "wave_active"; an
                        // empty or absent value leaves sprite null.
                        sprite = getResourcesManager().getSprite(String.format(Locale.ENGLISH, "%s_active", emotion));
                    } else {
                        sprite = null;
                    }

                    // With no sprite, the emoji is hidden at once; otherwise the sprite is set and
                    // its target alpha goes to 1.
                    if (sprite == null) {
                        emotionControl.setAlpha(0f);
                    } else {
                        emotionControl.setSprite(sprite);
                        emotionControl.setTargetAlpha(1f);
                    }

                    // The avatar URL comes from a ProfileItem that carries only the creator uid.
                    final ProfileItem profileItem = new ProfileItem();
                    profileItem.setUid(uid);
                    imageLoader.requestImage(messageControl, profileItem.getAvatarUrl());

                    // Called after the texts and the avatar request change, so the view control is
                    // told its contents changed.
                    messageControl.invalidateView();
                }
            }
        }
    }

    /**
     * Skipped until init has created the controls. With an item, the item is bound and the message
     * is shown; without one, the emoji and message are cleared away and the no-comments text is
     * shown.
     */
    private void updateVisibility() {
        if(emptyControl != null && expandCommentsButton != null) {
            if(currentItem != null) {
                bindCurrentItem();
                emptyControl.setVisible(false);
                messageControl.setVisible(true);
            } else {
                // Dropping the sprite keeps an earlier comment's emoji from showing in the empty
                // state.
                emotionControl.setSprite(null);
                emotionControl.setAlpha(0f);
                messageControl.setVisible(false);
                emptyControl.setVisible(true);
            }

            // Independent of the item: for example, no current item with totalCount 5 shows the
            // no-comments text together with the expand button.
            expandCommentsButton.setVisible(totalCount > 0);
        }
    }

    /**
     * Builds a 1.3-unit centered button, adds it to the frame, and routes its clicks by uid
     * through onButtonClicked.
     */
    private ButtonControl createButton(float x, float y, String normalSpriteName, String activeSpriteName, int buttonId) {
        final ResourcesManager resourcesManager = getResourcesManager();

        final ButtonControl buttonControl = new ButtonControl();
        buttonControl.setUid(buttonId);
        buttonControl.setPivot(0.5f, 0.5f);
        buttonControl.setPosition(x, y, 0.0f);
        buttonControl.setSize(1.3f, 1.3f);

        if (!TextUtils.isEmpty(normalSpriteName)) {
            final Sprite sprite = resourcesManager.getSprite(normalSpriteName);
            buttonControl.setNormalSprite(sprite);
        }

        if (!TextUtils.isEmpty(activeSpriteName)) {
            final Sprite sprite = resourcesManager.getSprite(activeSpriteName);
            buttonControl.setActiveSprite(sprite);
        }

        buttonControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control clickedControl) {
                onButtonClicked(clickedControl);
            }
        });

        addControl(buttonControl);
        return buttonControl;
    }

    private TextboxControl createTextbox(final float x, final float y, final String text) {
        final TextboxControl textboxControl = new TextboxControl();
        textboxControl.setPivot(0.5f, 0.5f);
        // Zero width with autowidth on lets the textbox size itself to the text at a fixed height
        // of 0.65.
        textboxControl.setSize(0.0f, 0.65f);
        textboxControl.setTextColor(0xFFFFFFFF);
        textboxControl.setTextAutowidth(true);
        textboxControl.setGravityCenter();
        textboxControl.setPosition(x, y, 0.0f);
        textboxControl.setText(text);

        addControl(textboxControl);
        return textboxControl;
    }

    private void onButtonClicked(final Control clickedControl) {
        // Uids other than 1 and 2 are ignored.
        switch ((int) clickedControl.getUid()) {
            case 1: {
                postComposeEvent();
                break;
            }
            case 2: {
                eventBus.post(new RemoteVideoCommentsActionEvent(RemoteVideoCommentsActionEvent.ACTION_EXPAND_COMMENTS));
                break;
            }
        }
    }

    /**
     * Passing a null item switches to the empty state; the count given here also sets
     * expand-button visibility.
     */
    public void setCurrentItem(final ResourceItem item, final int groupItemCount, final int totalCount) {
        this.currentItem = item;
        this.groupItemCount = groupItemCount;
        this.totalCount = totalCount;
        updateVisibility();
    }

    private void postComposeEvent() {
        eventBus.post(new RemoteVideoCommentsActionEvent(RemoteVideoCommentsActionEvent.ACTION_COMPOSE_COMMENT));
    }

    /**
     * Updates only the expand button and the current state; the item stays as it is.
     */
    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
        updateVisibility();
    }
}
