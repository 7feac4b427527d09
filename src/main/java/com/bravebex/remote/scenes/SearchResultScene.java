/*
 * Shows a paged grid of remote videos for either a search query or a playlist, and opens a player
 * scene when an item is clicked. onStart posts an ApiRequestEvent on the EventBus with a fresh
 * request id. The matching RemoteVideoListStateChangedEvent arrives in onEvent, which stores the
 * status and list and calls update to refresh the arrow buttons, the status label and the menu.
 * The menu gets its items through the adapter built in createAdapter, which reads videosList
 * directly. onCreate registers with the bus and onDestroy unregisters; onStop and onDestroy clear
 * requestId so later replies are ignored.
 */
package com.bravebex.remote.scenes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.VideoConstants;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import com.bravebex.common.controls.menus.AbstractMenuAdapter;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.RemoteVideoSourceConfiguration;
import com.bravebex.remote.events.ApiRequestEvent;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.services.data.RemoteResourceHelpers;
import com.bravebex.remote.services.data.RemoteVideoConstants;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.video.R;
import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Общий класс для обработки результатов поиска, возвращаемых поисковым движком
 */
public class SearchResultScene extends ActionsScene {
    private final static String TAG = SearchResultScene.class.getSimpleName();
    protected AbstractColumnsMenuControl<ViewControl> menu = null;
    protected AbstractMenuAdapter<ViewControl> adapter = null;
    protected ButtonControl prevButton = null;
    protected ButtonControl nextButton = null;

    protected TextboxControl emptyLabel = null;
    protected TextboxControl titleControl = null;

    protected EventBus eventBus = EventBus.getDefault();
    /**
     * Last status from a matching list event. update compares it with STATUS_LOADED and
     * STATUS_FAILED and shows the loading text for any other value.
     */
    protected int status = 0;
    /**
     * Text for titleControl, built by setSearchedText or setPlaylistId; onCreate falls back to a
     * fixed string when it is empty.
     */
    protected String title = null;
    /**
     * request sends searchText as keywords when it is non-empty, and otherwise sends playlistId as
     * uid.
     */
    protected String searchText = null;
    protected String playlistId = null;

    /**
     * Id of the outstanding request; onStop and onDestroy set it to -1 so that no reply matches.
     */
    protected int requestId = -1;
    protected List<RemoteVideoItemDescription> videosList  = null;
    /**
     * In onItemClicked, true selects PlayerHUDScene, which needs camera permission, instead of
     * VideoPlayerScene.
     */
    protected boolean isHUDPlayer = false;
    /**
     * getActions reads these two flags to omit the search and back actions.
     */
    protected boolean disableSearch = false;
    protected boolean backButtonVisible = true;

    protected final LayoutInflater inflater;
    protected RemoteVideoSourceConfiguration videoSourceConfiguration;

    private ImageLoaderByViewId imageLoader;

    public SearchResultScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        inflater = LayoutInflater.from(resourcesManager.getContext());
        videoSourceConfiguration = RemoteVideoSourceConfiguration.defaultConfiguration;

        // Loads each item's thumbnail into the view with id R.id.icon and asks for 256 by 256
        // previews.
        imageLoader = new ImageLoaderByViewId(resourcesManager, R.id.icon);
        imageLoader.setPreviewHeight(256);
        imageLoader.setPreviewWidth(256);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setRangeY(2.3561945f);

        final ImageControl logo = new ImageControl();
        logo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        logo.setSize(30, 0.08f);
        logo.setPivot(0.5f, 0.5f);
        logo.setPosition(0.0f, -8.0f, 0.0f);
        logo.setSortIndex(-20);
        addControl(logo);

        titleControl = new TextboxControl();
        titleControl.setSize(30, 1.5f);
        titleControl.setGravityCenter();
        titleControl.setTextColor(Color.WHITE);
        titleControl.setBackgroundColor(Color.TRANSPARENT);
        titleControl.setSortIndex(-10);
        titleControl.setPivot(0.5f, 0.5f);
        titleControl.setPosition(0.0f, -9.0f, 0.0f);
        // setSearchedText or setPlaylistId may run before onCreate, so the stored title is applied
        // here.
        titleControl.setText(TextUtils.isEmpty(title) ? getString(R.string.channel_title_youtube_3d) : title);
        addControl(titleControl);


        // Status text for loading, failure or an empty result; its width follows the text.
        emptyLabel = new TextboxControl();
        emptyLabel.setSize(0.0f, 1.0f);
        emptyLabel.setTextAutowidth(true);
        emptyLabel.setPivot(0.5f, 0.5f);
        emptyLabel.setPosition(0.0f, 0.0f, 0.0f);
        emptyLabel.setGravityCenter();
        emptyLabel.setBackgroundColor(Color.TRANSPARENT);
        addControl(emptyLabel);

        menu = new AbstractColumnsMenuControl<>(sceneManager, resourcesManager, soundManager);
        menu.setSize(25.0f, 18.0f);
        menu.setPivot(0.5f, 0.5f);
        menu.setY(1.0f);
        menu.setAdapter(createAdapter());
        addControl(menu);

        prevButton = new ButtonControl();
        prevButton.setNormalSprite(resourcesManager.getSprite("arrow_left_normal"));
        prevButton.setActiveSprite(resourcesManager.getSprite("arrow_left_pressed"));
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(4, 4);
        prevButton.setFocusedScale(1.0f);
        prevButton.setPosition(-14.0f, 1.0f, -1.0f);
        // Arrows start invisible; update fades them in only when a non-empty list has loaded.
        prevButton.setAlpha(0.0f);
        prevButton.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        prevButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(final Control control) {
                // Scrolls one column only when the menu is not mid-scroll (target index equals
                // current index), so a focus that arrives during a scroll is ignored.
                if (menu.getTargetIndex() == menu.getIndex()) {
                    menu.prevColumn();
                }
            }

            @Override
            public void onControlUnfocused(final Control control) {
            }
        });
        addControl(prevButton);

        nextButton = new ButtonControl();
        nextButton.setNormalSprite(resourcesManager.getSprite("arrow_right_normal"));
        nextButton.setActiveSprite(resourcesManager.getSprite("arrow_right_pressed"));
        nextButton.setAlpha(0.0f);
        nextButton.setSize(4, 4);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14.0f, 1.0f, -1.0f);
        nextButton.setFocusedScale(1.0f);
        nextButton.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        nextButton.setOnFocusListener(new OnControlFocus() {
                                          @Override
                                          public void onControlFocused(final Control control) {
                                              // Same guard as the left arrow, moving one column
                                              // forward.
                                              if (menu.getTargetIndex() == menu.getIndex()) {
                                                  menu.nextColumn();
                                              }
                                          }

                                          @Override
                                          public void onControlUnfocused(final Control control) {
                                          }
                                      }
        );
        addControl(nextButton);

        //Регистрация обработчика событий
        try {
            // greenrobot EventBus throws if the subscriber is already registered, hence the check.
            // Any failure is only logged, and the scene then receives no list events.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            HLog.e(TAG, e.toString());

        }
    }

    public void setHudPlayer(boolean value) {
        isHUDPlayer = value;
    }

    public void setSearchedText(String text) {
        searchText = text;
        // For example, text "cats" gives "cats", a space, then the video_videos string.
        // titleControl is updated only after onCreate has created it.
        title = searchText + " " + getString(R.string.video_videos);
        if (titleControl != null) {
            titleControl.setText(title);
        }
    }

    public void setPlaylistId(String id, String name) {
        // Leaves searchText unchanged, and request prefers keywords whenever searchText is
        // non-empty.
        playlistId = id;
        title = name + " " + getString(R.string.video_videos);
        if (titleControl != null) {
            titleControl.setText(title);
        }
    }

    protected AbstractMenuAdapter<ViewControl> createAdapter() {
        adapter = new AbstractMenuAdapter<ViewControl>() {
            @Override
            public int getRows() {
                final int size = getCount();

                // One row for up to 5 items, 2 rows for 6 to 10, 3 rows beyond that. For example,
                // 7 items give 2 rows of the fixed 5 columns, and 12 items give 3 rows.
                return size <= 10 ? (size <= 5 ? 1 : 2) : 3;
            }

            @Override
            public int getColumns() {
                return 5;
            }

            @Override
            public int getCount() {
                // Zero until the first matching list event stores videosList.
                return videosList == null ? 0 : videosList.size();
            }

            @Override
            public ViewControl createControl(final float itemWidth, final float itemHeight) {
                return createViewControl(itemWidth, itemHeight);
            }

            @Override
            public void bindControl(final ViewControl control, final int position) {
                bindView(control, position);
            }

            @Override
            public void unbindControl(final ViewControl control) {
                unbindView(control);
            }

            @Override
            public void removeControl(final ViewControl control) {
                removeView(control);
            }

            public ViewControl createViewControl(final float itemWidth, final float itemHeight) {
                final ViewControl control = new ViewControl(getResourcesManager());
                // Starts transparent; bindView and unbindView switch its visibility.
                control.setAlpha(0.0f);
                control.setPivot(0.5f, 0.5f);
                control.setFixedSize(itemWidth, itemHeight);
                // Each item inflates its own youtube_item layout, and bindView and unbindView fill
                // its title and icon views.
                control.setView(inflater.inflate(R.layout.youtube_item, null));
                return control;
            }

            public void removeView(final ViewControl view) {

            }

            public void bindView(final ViewControl view, final int position) {
                // position indexes videosList directly, so the list must not shrink between
                // getCount and binding.
                final RemoteVideoItemDescription video = videosList.get(position);
                ((TextView) view.findViewById(R.id.title)).setText(Utilities.fromHtmlToString(video.getTitle()));

                // The listener captures this position; binding the control to another position
                // replaces the listener.
                view.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(final Control control) {
                        onItemClicked(position);
                    }
                });

                imageLoader.requestImage(view, video.getIcon());

                view.invalidateView();
                view.setVisible(true);
            }

            public void unbindView(final ViewControl view) {
                ((TextView) view.findViewById(R.id.title)).setText("");
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.preview_icon);
                // Clears the title and resets the icon to the placeholder, so the control keeps
                // nothing of its previous item.
                view.invalidateView();
                view.setVisible(false);
            }
        };

        return adapter;
    }

    public void onEvent(final RemoteVideoListStateChangedEvent event) {
        HLog.d(TAG, "onEvent: " + event.getRequestId() + " mRequestId: " + requestId);
        // Replies to other requests, or any reply after requestId was cleared, are dropped.
        if (event.getRequestId() == requestId) {
            try {
                status = event.getStatus();
                videosList = event.getList();
                update();
            } catch (final Exception e) {
                e.printStackTrace();
                HLog.e(TAG, e.toString());
            }
        }
    }

    protected void update() {
        final boolean exists = videosList != null && !videosList.isEmpty();
        // Arrows are opaque only when the status is STATUS_LOADED and the list holds at least one
        // item; loading, failure or an empty result hides them.
        final float alpha = status == RemoteVideoListStateChangedEvent.STATUS_LOADED && exists ? 1.0f : 0.0f;

        nextButton.setTargetAlpha(alpha);
        prevButton.setTargetAlpha(alpha);

        switch (status) {
            case RemoteVideoListStateChangedEvent.STATUS_LOADED:
                // The empty-result text is set even when items exist; the final alpha step hides
                // the label in that case.
                emptyLabel.setText(getString(R.string.result_list_empty));
                if (exists) {
                    // The menu is refreshed only for a non-empty loaded list.
                    menu.notifyDataSetInvalidate();
                }
                break;

            case RemoteVideoListStateChangedEvent.STATUS_FAILED:
                emptyLabel.setText(getString(R.string.social_search_error));
                break;

            default:
                emptyLabel.setText(getString(R.string.loading));
                break;
        }

        // The label is visible for loading, failure or an empty loaded list, which is exactly when
        // the arrows are hidden.
        emptyLabel.setAlpha(status != RemoteVideoListStateChangedEvent.STATUS_LOADED || videosList == null || videosList.isEmpty() ? 1.0f : 0.0f);
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        // Action ids 0 and 1 must match the cases in onActionClicked.
        final ArrayList<ActionItem> actions = new ArrayList<>();
        if (backButtonVisible)
            actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        if (!disableSearch)
            actions.add(new ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));

        return actions;
    }

    @Override
    public void onDestroy() {
        // Cleared before unregistering so any reply delivered in between fails the id check;
        // unregister errors are swallowed.
        requestId = -1;
        try {
            if (eventBus.isRegistered(this))
                eventBus.unregister(this);
        } catch (final Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onActionClicked(final int action) {
        super.onActionClicked(action);

        switch (action) {
            case 0:
                onBack();
                break;

            case 1:
                // Opens a new search scene with the same video source configuration, through the
                // scene manager rather than this scene's show.
                final RemoteVideoSearchScene scene = new RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager);
                scene.configureVideoSource(videoSourceConfiguration);
                getSceneManager().show(scene);
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fades the scene in from transparent on every start.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

        // A list kept from an earlier start is reused; only an absent or empty list triggers a new
        // request.
        if (videosList == null || videosList.isEmpty()) {
            request();
        }

        sceneManager.setSkybox(resourcesManager.getCurrentSkybox());
        // Runs at once so the label and arrows reflect the current status before any reply
        // arrives.
        update();
    }

    protected void request() {
        // Each request takes a new id from the shared counter, and only a reply carrying that id
        // passes onEvent's check.
        requestId = RemoteResourceHelpers.nextId.incrementAndGet();
        final Bundle params = new Bundle(3);
        params.putInt("requestId", requestId);
        params.putInt("type", videoSourceConfiguration.getVideoType());

        // Keywords take precedence over playlistId. With neither set, the request carries only the
        // id, the type and the safe-search flag.
        if (!TextUtils.isEmpty(searchText)) {
            params.putString("keywords", searchText);
        } else if (!TextUtils.isEmpty(playlistId)) {
            params.putString("uid", playlistId);
        }
        // Safe search is on when the ADULT_FILTER property is unset.
        params.putBoolean("IsSafeSearch", resourcesManager.getProperty("ADULT_FILTER", true));

        eventBus.post(new ApiRequestEvent(ApiRequestEvent.REQUEST_VIDEOLIST, params, videoSourceConfiguration.getVideoSource()));
    }

    @Override
    public void onStop() {
        // Replies that arrive after the scene stops are ignored; onStart sends a fresh request if
        // no list is held.
        requestId = -1;
        super.onStop();
    }

    public void onItemClicked(final int position) {
        // position comes from bindView, so it indexes the list that was held when the item was
        // bound.
        final RemoteVideoItemDescription video = videosList.get(position);
        if (isHUDPlayer) {
            // The HUD player opens only when camera permission is granted; otherwise the scene
            // manager shows its permission dialog and nothing plays.
            if (ContextCompat.checkSelfPermission(resourcesManager.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                final PlayerHUDScene scene = new PlayerHUDScene(getSceneManager(), getResourcesManager(), getSoundManager());
                scene.setVideoDescription(video);
                show(scene);
            } else {
                sceneManager.showPermissionDialog();
            }
        } else {
            final VideoPlayerScene scene = new VideoPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setSourceVideoType(videoSourceConfiguration.getVideoType());
            scene.setMode(playerMode(video, videoSourceConfiguration.getVideoType()));
            scene.setVideoDescription(video);
            show(scene);
        }
    }

    /** The player mode of a video: the one its metaTags name, else the default for the source's video type. */
    public static int playerMode(final RemoteVideoItemDescription video, final int videoType) {
        // Starting value; the type 3 branch keeps it when videoMode equals MODE_VIDEO_V180.
        int playerMode = VideoConstants.MODE_VIDEO_V180;
        // -1 means no format came from metaTags, and it stays -1 when payloads or the metaTags
        // array is absent.
        int videoMode = -1;

        //Проверяем видеоформат из метатегов видео
        final Bundle payloads = video.getPayloads();
        if (payloads != null) {
            String[] metaTags = payloads.getStringArray("metaTags");
            if (metaTags != null) {
                // Combines all metaTags into one mode. A positive result is used as is; zero or
                // below falls through to the per-type defaults.
                videoMode = RemoteVideoConstants.getCombinedVideoMode(metaTags);
            }
        }

        //Если видеоформат не был указан в метатегах, то ставим значение по умолчнанию
        if (videoMode <= 0) {
            // Types 1 to 4 compare videoMode with the vertical and horizontal 3D, 360, 180 and 270
            // constants and otherwise take the plain mode of that group; any other type, such as
            // 0, plays as MODE_VIDEO_2D.
            switch (videoType) {
                case 1:
                    playerMode = videoMode == VideoConstants.MODE_VIDEO_V3D ? VideoConstants.MODE_VIDEO_V3D : VideoConstants.MODE_VIDEO_H3D;
                    break;

                case 2:
                    playerMode = videoMode == VideoConstants.MODE_VIDEO_V360 ? VideoConstants.MODE_VIDEO_V360 : videoMode == VideoConstants.MODE_VIDEO_H360 ? VideoConstants.MODE_VIDEO_H360 : VideoConstants.MODE_VIDEO_360;
                    break;

                case 3:
                    if (videoMode != VideoConstants.MODE_VIDEO_V180) {
                        playerMode = videoMode == VideoConstants.MODE_VIDEO_H180 ? VideoConstants.MODE_VIDEO_H180 : VideoConstants.MODE_VIDEO_180;
                    }
                    break;

                case 4:
                    playerMode = videoMode == VideoConstants.MODE_VIDEO_V270 ? VideoConstants.MODE_VIDEO_V270 : videoMode == VideoConstants.MODE_VIDEO_H270 ? VideoConstants.MODE_VIDEO_H270 : VideoConstants.MODE_VIDEO_270;
                    break;

                default:
                    playerMode = VideoConstants.MODE_VIDEO_2D;
                    break;
            }
        } else {
            playerMode = videoMode;
        }

        return playerMode;
    }

    public void configureVideoSource(RemoteVideoSourceConfiguration configuration) {
        // request and onItemClicked read the configuration when they run, so replace it before
        // onStart for the request to use it.
        videoSourceConfiguration = configuration;
    }

    public RemoteVideoSourceConfiguration getVideoSourceConfiguration() {return videoSourceConfiguration;}

    public boolean getDisableSearch()
    {
        return disableSearch;
    }

    public void setDisableSearch(boolean disableSearch)
    {
        // getActions reads this flag, so set it before the action bar is built.
        this.disableSearch = disableSearch;
    }

    public boolean isBackButtonVisible()
    {
        return backButtonVisible;
    }

    public void setBackButtonVisible(boolean backButtonVisible)
    {
        // Like disableSearch, this is read by getActions when the actions are built.
        this.backButtonVisible = backButtonVisible;
    }
}
