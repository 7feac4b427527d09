/*
 * Builds a full-screen panel for after a video ends. It shows a header with the watched video's
 * icon and title, a replay button, a comments list in the left column and a paged menu of
 * recommended videos in the right column. Recommendations travel over an event bus: init and
 * onStart post a RecommendationsRequestEvent, and onEvent receives the
 * RecommendationsReceivedEvent, copies its status onto the menu and loads the items into the
 * adapter. The watched description, uid, listeners and bus must be set before init, because init
 * reads them into the controls it builds. onStart registers with the bus and starts a background
 * icon download, onStop unregisters, and dismiss frees the placeholder bitmap and the texture.
 */
package com.bravebex.remote.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.fragments.menus.LoadingPageMenuFragment;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.pulse.services.data.ResourceModel;
import com.bravebex.remote.adapters.RecommendationVideoMenuAdapter;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.social.services.events.RecommendationsReceivedEvent;
import com.bravebex.social.services.events.RecommendationsRequestEvent;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.SocialBaseEvent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RecommendationsFragment extends FrameLayout {
    private static final String TAG = RecommendationsFragment.class.getSimpleName();
    /**
     * Filter sent with every recommendation request; the format call yields "type:video".
     */
    private static final String RECOMMENDATIONS_FILTER = String.format("type:%s", "video");
    private RemoteVideoItemDescription watchedVideoDescription;
    private RecommendationVideoMenuAdapter adapter;
    private LoadingPageMenuFragment<ViewControl> menuFragment;
    private CommentsListFragment commentsFragment;
    private String watchedVideoUid;
    /**
     * Number of recommendations asked for in each request, 16 by default; setQuantityToRecommend
     * only affects requests posted after it is called.
     */
    private int quantityToRecommend = 16;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Bundled placeholder image decoded in init. It is shown until the downloaded icon arrives,
     * shown again if the download fails, and recycled in dismiss.
     */
    private Bitmap previewBitmap = null;
    /**
     * Texture behind the header image control; its bitmap is swapped between the placeholder and
     * the downloaded icon.
     */
    private SharedTexture previewTexture = new SharedTexture();
    protected int status = 0;
    private ImageControl previewImageControl = null;
    private OnControlClick onReplyClickListener = null;
    private OnControlClick onComposeCommentListener = null;
    private OnRemoteVideoClickListener onRemoteVideoClickListener = null;
    /**
     * Share of the width given to the comments column; the recommendations column gets the rest.
     */
    private float leftColumnRatio = 0.5f;
    /**
     * Preview box sizes keep a 5:3 ratio; init rescales them to 5 and 3 margins.
     */
    private float previewWidth = 5;
    private float previewHeight = 3;


    public RecommendationsFragment(@NotNull SceneManager sceneManager, @NotNull ResourcesManager resourcesManager, @NotNull SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setWatchedVideoDescription(RemoteVideoItemDescription value) {
        watchedVideoDescription = value;
    }

    public void setWatchedVideoUid(String uid) {
        watchedVideoUid = uid;
    }

    @Override
    public void init() {
        super.init();
        ResourcesManager resourcesManager = getResourcesManager();
        float width = getWidth();
        float height = getHeight();
        // The whole layout derives from the fragment size: the header is 30% of the height and the
        // margin is 20% of the header. With height 10, the header is 3, the margin 0.6 and the
        // preview box 3 by 1.8.
        float headerHeight = height * 0.30f;
        float margin = headerHeight * 0.2f;
        previewWidth = 5 * margin;
        previewHeight = 3 * margin;
        previewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);
        previewTexture.setBitmap(previewBitmap, false);
        float leftColWidth = width * leftColumnRatio;
        float rightColWidth = width * (1 - leftColumnRatio);
        float contentsHeight = height - headerHeight;

        RectangleControl bg = ControlsBuilder.createRectangle(0, 0, 0.2f, 0, 0, width, height, 0xFF1F1F1F, false);
        bg.setClickable(false);
        addControl(bg);

        RectangleControl titleBg = ControlsBuilder.createRectangle(0, 0, 0.1f, 0, 0, width, headerHeight, 0xFF151515, false);
        titleBg.setSortIndex(2);
        titleBg.setClickable(false);
        addControl(titleBg);

        // Vertical divider 0.05 wide on the column boundary, centred in the content area by its
        // 0.5 pivot and spanning 90% of that area's height.
        RectangleControl sepLine = ControlsBuilder.createRectangle(leftColWidth, headerHeight + contentsHeight * 0.5f, 0.0f, 0.5f, 0.5f, 0.05f, contentsHeight * 0.9f, 0x80FFFFFF, false);
        addControl(sepLine);

        float headerMiddleY = headerHeight * 0.5f;
        // Centre X of the preview box: one margin plus half the preview width, so a margin of 0.6
        // gives 0.6 + 1.5 = 2.1. The image starts square at previewHeight to match the
        // placeholder.
        float imageMargin = margin * 1 + previewWidth * 0.5f;
        previewImageControl = ControlsBuilder.createImageControl(imageMargin, headerMiddleY, -0.1f, 0.5f, 0.5f, previewHeight, previewHeight, 2, previewTexture);
        previewImageControl.setFocusable(false);
        addControl(previewImageControl);

        // Text starts after a margin, the preview box and a second margin, and stops one margin
        // short of the right edge. With width 20 and margin 0.6, textMargin is 4.2 and textWidth
        // is 15.2.
        float textMargin = margin * 1 + margin * 1 + previewWidth;
        float textWidth = width - textMargin - margin * 1;
        TextboxControl youJustWatchedTextboxControl = ControlsBuilder.createTextboxControl(textMargin, headerMiddleY - -0.0f, 0.0f, 0.0f, 1, textWidth, 0.8f, -1, 2, getResources().getString(R.string.recommendations_you_just_watched));
        addControl(youJustWatchedTextboxControl);

        // %S upper-cases the title inside the quotes. watchedVideoDescription must be set before
        // init.
        TextboxControl titleTextboxControl = ControlsBuilder.createTextboxControl(textMargin, headerMiddleY + -0.0f, 0.0f, 0.0f, 0, textWidth, 0.8f * 2, -1, 2, String.format(Locale.getDefault(), "\"%S\"", watchedVideoDescription.getTitle()));
        addControl(titleTextboxControl);

        // The replay button sits at the same centre as the preview image. The click listener is
        // read here, so setOnReplyClickListener must be called before init.
        ButtonControl replayButton = ControlsBuilder.createButton(imageMargin, headerMiddleY, -0.2f, 0.5f, 0.5f, 1.5f, 1.5f, resourcesManager.getSprite("replay_btn_normal"), resourcesManager.getSprite("replay_btn_pressed"), 0, onReplyClickListener);
        replayButton.setSortIndex(3);
        addControl(replayButton);
        TextboxControl replayTxt = ControlsBuilder.createTextboxControl(replayButton.getX(), replayButton.getBottom() + 0.1f, -0.2f, 0.5f, 0.0f, previewWidth, 0.8f * 0.8f, -1, 3, getResources().getString(R.string.recommendations_replay));
        replayTxt.setGravityCenter();
        addControl(replayTxt);

        float buttonsHeight = 1.4f;
        // Both column captions sit in a band buttonsHeight tall just below the header, each
        // centred in its own column.
        TextboxControl leftColFooterControl = ControlsBuilder.createTextboxControl(leftColWidth / 2, headerHeight + buttonsHeight / 2.0f, 0, 0.5f, 0.5f, leftColWidth, 0.8f, -1, 2, getResources().getString(R.string.recommendations_comments));
        leftColFooterControl.setGravityCenter();
        addControl(leftColFooterControl);
        TextboxControl rightColFooterControl = ControlsBuilder.createTextboxControl(leftColWidth + rightColWidth * 0.5f, headerHeight + buttonsHeight / 2.0f, 0, 0.5f, 0.5f, rightColWidth, 0.8f, -1, 2, getResources().getString(R.string.recommendations_watch_next));
        rightColFooterControl.setGravityCenter();
        addControl(rightColFooterControl);

        float buttonHeightEx = 0.4f;
        float rowHeight = (contentsHeight - buttonsHeight - buttonsHeight) / 2;
        commentsFragment = new CommentsListFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        // The comments list starts below the caption band and leaves room at the bottom for the
        // write-a-comment button and two 0.4 gaps: its height is contentsHeight − 2 × 1.4 − 0.8.
        ControlsBuilder.setBaseProperties(commentsFragment, 0, headerHeight + buttonsHeight, 0, 0, 0, leftColWidth, contentsHeight - buttonsHeight - 2 * buttonHeightEx - buttonsHeight);
        commentsFragment.setHolderLayout(R.layout.youtube_single_message_small_text);
        commentsFragment.setRows(4);
        commentsFragment.setDisableWhenTransparent(true);
        commentsFragment.setEventBus(eventBus);
        // The uid is copied now, so setWatchedVideoUid must be called before init.
        commentsFragment.setResourceUid(watchedVideoUid);
        commentsFragment.setSortIndex(3);
        addControl(commentsFragment);
        commentsFragment.setEventBus(eventBus);
        // The compose button is centred in the left column, with its centre buttonsHeight / 2 +
        // 0.4 above the bottom edge; its listener is read at this point.
        addControl(ControlsBuilder.createSimpleButton(getResourcesManager(), leftColWidth / 2.0f, height - buttonsHeight / 2.0f - buttonHeightEx, 0, 0.5f, 0.5f, leftColWidth * 0.7f, buttonsHeight, 18, 2, 0xFFFFFFFF, getResourcesManager().getResources().getString(R.string.recommendations_write_a_comment), R.drawable.button_orange_background, 0, onComposeCommentListener, null));

        // Clicks on recommended videos go to the listener read here.
        adapter = new RecommendationVideoMenuAdapter(resourcesManager, parent, 3, 2, onRemoteVideoClickListener);
        // Requests the same field list and type filter as onStart; the reply reaches onEvent,
        // which fills this adapter.
        eventBus.post(new RecommendationsRequestEvent(watchedVideoUid, quantityToRecommend, "score,title,icon,created,metaTags,type", RECOMMENDATIONS_FILTER));

        menuFragment = new LoadingPageMenuFragment<>(getSceneManager(), getResourcesManager(), getSoundManager());
        // The menu fills the right column below the caption band.
        ControlsBuilder.setBaseProperties(menuFragment, leftColWidth, headerHeight + buttonsHeight, 0, 0, 0, rightColWidth, contentsHeight - buttonsHeight);
        menuFragment.setAdapter(adapter);
        menuFragment.setMenuPadding(0, 1, 0, 1);
        menuFragment.setItemPadding(0.4f);
        menuFragment.setArrowYOffset(-1);
        menuFragment.setDisableWhenTransparent(true);
        menuFragment.setSortIndex(100);
        addControl(menuFragment);
    }

    // Downloads the watched video's icon in the background; falls back to the preview bitmap on failure.
    private void loadWatchedVideoIcon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                InputStream is = null;
                try {
                    // Any failure here, such as a missing or malformed icon URL, a network error
                    // or data that cannot be decoded, leaves bitmap null and leads to the fallback
                    // below.
                    URL url = new URL(watchedVideoDescription.getIcon());
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether or not decoding succeeded; an error while
                    // closing is only printed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // On failure the placeholder is put back and the image kept square at
                // previewHeight; on success the icon fills the 5:3 preview box.
                if (bitmap == null) {
                    previewTexture.setBitmap(previewBitmap, false);
                    previewImageControl.setSize(previewHeight, previewHeight);
                } else {
                    previewTexture.setBitmap(bitmap, true);
                    previewImageControl.setSize(previewWidth, previewHeight);
                }
            }
        }).start();
    }

    /**
     * Returns null when no ResourcesManager is attached. init uses this for the placeholder and
     * its strings, so it needs one.
     */
    public Resources getResources() {
        ResourcesManager resourcesManager = getResourcesManager();
        return resourcesManager != null ? resourcesManager.getResources() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps a repeated onStart from registering this object on the bus twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        loadWatchedVideoIcon();
        // Requests again only when the adapter is missing or empty, so a screen that is already
        // filled is not fetched again.
        if (adapter == null || adapter.getCount() <= 0) eventBus.post(new RecommendationsRequestEvent(watchedVideoUid, quantityToRecommend, "score,title,icon,created,metaTags,type", RECOMMENDATIONS_FILTER));
    }

    @Override
    public void onStop() {
        // Unregistering here means recommendation replies are handled only between onStart and
        // onStop.
        if (eventBus.isRegistered(this)) eventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void dismiss() {
        // Recycling and nulling the bitmap lets a second dismiss skip it.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        previewTexture.deleteTexture();
        super.dismiss();
    }

    /**
     * Delivered by the bus while this fragment is registered. The status is copied onto the menu
     * first. Items are replaced only on STATUS_LOADED, and the menu dataset is reset for every
     * event. Any exception, for example one raised before init has created the menu, is logged and
     * ignored.
     */
    public void onEvent(RecommendationsReceivedEvent event) {
        try {
            updateLoadingStatus(event);
            if (event.getStatus() == SocialBaseEvent.STATUS_LOADED) {
                List<ResourceModel> recommendations = event.getRecommendations();
                // An empty result is replaced with a new empty list rather than the event's own
                // list.
                if (recommendations.size() == 0) {
                    adapter.setItems(new ArrayList<ResourceModel>());
                } else {
                    adapter.setItems(recommendations);
                }
            }
            menuFragment.resetDataset();
        } catch (Exception e) {
            HLog.e(TAG, e);
        }
    }

    public void setOnReplyClickListener(OnControlClick onReplyClickListener) {
        this.onReplyClickListener = onReplyClickListener;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setQuantityToRecommend(int quantityToRecommend) {
        this.quantityToRecommend = quantityToRecommend;
    }

    public void setOnComposeCommentListener(OnControlClick onComposeCommentListener) {
        this.onComposeCommentListener = onComposeCommentListener;
    }

    public void setOnRemoteVideoClickListener(OnRemoteVideoClickListener onRemoteVideoClickListener) {
        this.onRemoteVideoClickListener = onRemoteVideoClickListener;
    }

    /**
     * Maps each bus status to the matching menu status; any other status leaves the menu
     * unchanged.
     */
    private void updateLoadingStatus(RecommendationsReceivedEvent event) {
        switch (event.getStatus()) {
            case SocialBaseEvent.STATUS_LOADING:
                menuFragment.setStatus(LoadingPageMenuFragment.Companion.getSTATUS_LOADING());
                break;
            case SocialBaseEvent.STATUS_LOADED:
                menuFragment.setStatus(LoadingPageMenuFragment.Companion.getSTATUS_LOADED());
                break;
            case SocialBaseEvent.STATUS_FAILED:
                menuFragment.setStatus(LoadingPageMenuFragment.Companion.getSTATUS_FAILED());
                break;
            case SocialBaseEvent.STATUS_NOT_AUTHORIZED:
                menuFragment.setStatus(LoadingPageMenuFragment.Companion.getSTATUS_NOT_AUTHORIZED());
                break;
        }
    }
}
