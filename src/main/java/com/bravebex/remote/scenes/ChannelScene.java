/*
 * Shows one channel's playlists as a paged grid in a 3D scene, and opens a playlist scene when an
 * item is clicked. onStart posts an ApiRequestEvent on the default EventBus, tagged with a fresh
 * request id. onEvent accepts only a RemoteVideoListStateChangedEvent carrying that same id,
 * stores its status and list, and calls update() to refresh the arrows, the status label and the
 * menu. The adapter from createAdapter reads videosList directly, so the grid always reflects the
 * last accepted list. onStop and onDestroy reset the id to -1 so that late replies are ignored.
 */
package com.bravebex.remote.scenes;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.common.components.SkyboxItem;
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
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.RemoteVideoSourceConfiguration;
import com.bravebex.remote.events.ApiRequestEvent;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.services.data.RemoteResourceHelpers;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.video.R;
import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChannelScene extends ActionsScene {
    private static final String TAG = ChannelScene.class.getSimpleName();

    protected AbstractColumnsMenuControl<ViewControl> menu = null;
    protected AbstractMenuAdapter<ViewControl> adapter = null;

    protected ButtonControl prevButton = null;
    protected ButtonControl nextButton = null;

    protected TextboxControl emptyLabel = null;
    protected TextboxControl titleControl = null;

    protected EventBus eventBus = EventBus.getDefault();

    /**
     * Status of the last accepted list event. update() treats every value other than loaded or
     * failed as still loading.
     */
    protected int status = 0;
    /**
     * Shared by the adapter, update() and onItemClicked. It is replaced wholesale by each accepted
     * event and is never edited in place.
     */
    protected List<RemoteVideoItemDescription> videosList = null;

    protected final LayoutInflater inflater;

    /**
     * Its video type picks the title and the tutorial, and its source and type go into every
     * request. The constructor default is replaced through configureVideoSource.
     */
    protected RemoteVideoSourceConfiguration sourceConfiguration;
    protected String chanelId = null;
    protected String chanelTitle = null;
    /**
     * Id of the request this scene is waiting for. onEvent ignores any event whose id differs, so
     * setting it to -1 drops replies that are still in flight.
     */
    protected int requestId = -1;
    protected SkyboxItem skyboxItem = null;
    protected boolean homeButtonVisible = true;
    private ImageLoaderByViewId imageLoader;
    /**
     * Set on the first isTutorialShown call, so the stored tutorial property is consulted only
     * once per scene instance.
     */
    protected boolean tutorialShown = false;


    public ChannelScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        inflater = LayoutInflater.from(resourcesManager.getContext());

        sourceConfiguration = new RemoteVideoSourceConfiguration(1, 0);
        // Loads item icons into the view with id icon inside each item layout.
        imageLoader = new ImageLoaderByViewId(resourcesManager, R.id.icon);
    }

    public void setChanelId(String chanelId) {
        this.chanelId = chanelId;
    }

    public void setChanelId(String chanelId, String chanelTitle) {
        this.chanelId = chanelId;
        this.chanelTitle = chanelTitle;
    }

    public void setHomeButtonVisible(boolean visible) {
        this.homeButtonVisible = visible;
    }

    public void configureVideoSource(RemoteVideoSourceConfiguration sourceConfiguration) {
        this.sourceConfiguration = sourceConfiguration;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 2.3561945 is 3π/4 radians, which is 135 degrees.
        setRangeY(2.3561945f);

        ImageControl menuBar = new ImageControl();
        menuBar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        menuBar.setSize(30.0f, 0.08f);
        menuBar.setPivot(0.5f, 0.5f);
        menuBar.setPosition(0.0f, -8.0f, 0.0f);
        menuBar.setSortIndex(-20);
        addControl(menuBar);

        titleControl = new TextboxControl();
        titleControl.setSize(30.0f, 1.5f);
        titleControl.setGravityCenter();
        titleControl.setTextColor(0xffffffff);
        titleControl.setBackgroundColor(0);
        titleControl.setSortIndex(-10);
        titleControl.setPivot(0.5f, 0.5f);
        titleControl.setPosition(0.0f, -9.0f, 0.0f);
        // getTitle is read only here, so the channel title and the source configuration must be
        // set before onCreate. The text may be null when no title matches.
        titleControl.setText(getTitle());

        addControl(titleControl);
        emptyLabel = new TextboxControl();
        emptyLabel.setSize(0.0f, 1.0f);
        emptyLabel.setTextAutowidth(true);
        emptyLabel.setPivot(0.5f, 0.5f);
        emptyLabel.setPosition(0.0f, 0.0f, 0.0f);
        emptyLabel.setGravityCenter();
        emptyLabel.setBackgroundColor(0);
        addControl(emptyLabel);

        menu = new AbstractColumnsMenuControl<ViewControl>(sceneManager, resourcesManager, soundManager);
        menu.setSize(25.0f, 18.0f);
        menu.setPivot(0.5f, 0.5f);
        menu.setY(1.0f);
        menu.setAdapter(createAdapter());
        addControl(menu);

        prevButton = new ButtonControl();
        prevButton.setNormalSprite(resourcesManager.getSprite("arrow_left_normal"));
        prevButton.setActiveSprite(resourcesManager.getSprite("arrow_left_pressed"));
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(4.0f, 4.0f);
        prevButton.setFocusedScale(1.0f);
        prevButton.setPosition(-14.0f, 1.0f, -1.0f);
        // Both arrows start fully transparent. update() fades them in only once a non-empty list
        // has loaded.
        prevButton.setAlpha(0.0f);
        prevButton.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        prevButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                // Paging is triggered by focus, not by click. It moves only when the target index
                // equals the current index, so a column change still pending is not stacked with
                // another one.
                if(menu.getTargetIndex() == menu.getIndex()) {
                    menu.prevColumn();

                    Bundle bundle = new Bundle();
                    bundle.putString("Type", TAG);
                    bundle.putString("Action", "Prev");

                    // Each page turn is logged as the action "Yotube_Channel", with Type set to
                    // the class name and Action set to Prev or Next.
                    getSceneManager().getActionTracker().logAction("Yotube_Channel", bundle);
                }
            }

            @Override
            public void onControlUnfocused(Control control) {

            }
        });
        addControl(prevButton);

        nextButton = new ButtonControl();
        nextButton.setNormalSprite(resourcesManager.getSprite("arrow_right_normal"));
        nextButton.setActiveSprite(resourcesManager.getSprite("arrow_right_pressed"));
        nextButton.setAlpha(0.0f);
        nextButton.setSize(4.0f, 4.0f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14.0f, 1.0f, -1.0f);
        nextButton.setFocusedScale(1.0f);
        nextButton.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                if(menu.getTargetIndex() == menu.getIndex()) {
                    menu.nextColumn();

                    Bundle bundle = new Bundle();
                    bundle.putString("Type", TAG);
                    bundle.putString("Action", "Next");

                    getSceneManager().getActionTracker().logAction("Yotube_Channel", bundle);
                }
            }

            @Override
            public void onControlUnfocused(Control control) {

            }
        });
        addControl(nextButton);

        try {
            // The isRegistered check keeps a repeated onCreate from registering twice.
            // Registration failures are logged rather than thrown.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.e(TAG, e.toString());
        }
    }

    /**
     * Builds the adapter that links the menu to videosList. The adapter is kept in a field as well
     * as returned.
     */
    protected AbstractMenuAdapter<ViewControl> createAdapter() {
        adapter = new AbstractMenuAdapter<ViewControl>() {
            @Override
            public void bindControl(ViewControl control, int pos) {
                bindItemControl(control, pos);
            }

            @Override
            public ViewControl createControl(float width, float height) {
                return createItemControl(width, height);
            }

            @Override
            public void removeControl(ViewControl control) {
                removeItemControl(control);
            }

            @Override
            public void unbindControl(ViewControl control) {
                unbindItemControl(control);
            }

            @Override
            public int getCount() {
                // A null list counts as zero items, so the menu can be built before any data
                // arrives.
                return videosList == null ? 0 : videosList.size();
            }

            public ViewControl createItemControl(float width, float height) {
                final ViewControl control = new ViewControl(getResourcesManager());
                control.setAlpha(0.0f);
                control.setPivot(0.5f, 0.5f);
                control.setFixedSize(width, height);
                // Each item inflates its own youtube_item layout with no parent view.
                control.setView(inflater.inflate(R.layout.youtube_item, null));

                return control;
            }

            public void removeItemControl(ViewControl control) {

            }

            public void bindItemControl(final ViewControl control, int pos) {
                final int position = pos;
                // pos must be a valid index into the current videosList.
                final RemoteVideoItemDescription description = videosList.get(position);
                TextView titleTextView = (TextView)control.findViewById(R.id.title);
                // Titles are converted from HTML to plain text before display.
                titleTextView.setText(Utilities.fromHtmlToString(description.getTitle()));

                // The listener captures only the index, so onItemClicked reads whatever list is
                // current at the time of the click.
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        onItemClicked(position);
                    }
                });

                imageLoader.requestImage(control, description.getIcon());

                control.invalidateView();
                control.setVisible(true);
            }

            // Clears the title and restores the placeholder icon before hiding the control, so a
            // control that is bound again does not show the previous item's content.
            public void unbindItemControl(ViewControl control) {
                TextView titleTextView = (TextView)control.findViewById(R.id.title);
                titleTextView.setText("");

                ImageView view = (ImageView)control.findViewById(R.id.icon);
                view.setImageResource(R.drawable.preview_icon);

                control.invalidateView();
                control.setVisible(false);
            }

            @Override
            public int getColumns() {
                return 5;
            }

            @Override
            public int getRows() {
                int count = getCount();
                // Five columns per row, up to three rows. For example, 4 items give 1 row, 7 or 10
                // give 2 rows, and 11 or more give 3 rows.
                return  count <= 10 ? (count <= 5 ? 1 : 2) : 3;
            }
        };

        return adapter;
    }

    protected void update() {
        boolean hasVideos = videosList != null && !videosList.isEmpty();
        // The arrows show only when loaded with at least one video. Failed, loading and
        // empty-loaded states all hide them.
        float arrowAlpha = (status == RemoteVideoListStateChangedEvent.STATUS_LOADED && hasVideos ? 1.0f : 0.0f);
        nextButton.setTargetAlpha(arrowAlpha);
        prevButton.setTargetAlpha(arrowAlpha);

        switch (status) {
            case RemoteVideoListStateChangedEvent.STATUS_LOADED:
                // The empty-list text is set even when videos exist. The alpha set at the end of
                // update() keeps it hidden in that case.
                emptyLabel.setText(getString(R.string.result_list_empty));
                if(hasVideos) {
                    // The menu is refreshed only when there is something to show.
                    menu.notifyDataSetInvalidate();
                }
                break;
            case RemoteVideoListStateChangedEvent.STATUS_FAILED:
                emptyLabel.setText(getString(R.string.error_coub));
                break;
            default:
                emptyLabel.setText(getString(R.string.loading));
                break;
        }
        // The label is visible unless the list loaded with items. For example, a failed request
        // shows the error text, and a loaded list with 0 items shows the empty text.
        emptyLabel.setAlpha(status != RemoteVideoListStateChangedEvent.STATUS_LOADED || videosList == null || videosList.isEmpty() ? 1.0f : 0.0f);
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that no reply arriving during teardown passes the id check in onEvent.
        requestId = -1;
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // Action ids 0, 1 and 2 match the cases in onActionClicked. Hiding the home button only
        // drops id 0.
        if (homeButtonVisible) {
            actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }
        actions.add(new ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));
        actions.add(new ActionItem(2, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        return actions;
    }

    @Override
    public void onActionClicked(int action) {
        super.onActionClicked(action);
        switch (action){
            case 0:
                onBack();
                break;
            case 1:
                RemoteVideoSearchScene scene = new RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager);
                // The search scene receives this scene's source configuration, so it searches the
                // same source and video type.
                scene.configureVideoSource(sourceConfiguration);
                getSceneManager().show(scene);
                break;
            case 2:
                showTutorial();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (skyboxItem != null) {
            sceneManager.setSkybox(skyboxItem);
        }

        // Fades the scene in from fully transparent each time it starts.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

        // A list that is already loaded survives stop and start without a new request. If a
        // request was dropped by onStop, the list is still empty here and the request is sent
        // again. update() shows the loading label meanwhile.
        if(videosList == null || videosList.isEmpty()) {
            request();
        }
        update();
    }

    protected void request() {
        // The shared atomic counter gives each request a distinct id across scenes, so replies
        // meant for other scenes fail the check in onEvent.
        requestId = RemoteResourceHelpers.nextId.incrementAndGet();

        Bundle params = new Bundle(3);
        params.putInt("requestId", requestId);
        params.putString("uid", chanelId);
        params.putInt("type", sourceConfiguration.getVideoType());

        eventBus.post(new ApiRequestEvent(
                ApiRequestEvent.REQUEST_PLAYLISTS,
                params,
                sourceConfiguration.getVideoSource()
        ));
    }

    /**
     * Called by EventBus for every posted list event. The id check keeps only the reply to this
     * scene's latest request.
     */
    public void onEvent(RemoteVideoListStateChangedEvent event) {
        if (HLog.isAvailable()) {
            HLog.d(TAG, "onEvent: " + event.getRequestId() + " mRequestId: " + requestId);
        }

        if (event.getRequestId() == requestId) {
            // Errors from update() are logged, so a bad reply cannot propagate back to the
            // EventBus poster.
            try {
                status = event.getStatus();
                videosList = event.getList();
                update();
            } catch (Exception e) {
                e.printStackTrace();
                HLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        // Dropping the id here means a reply that arrives while stopped is discarded, and onStart
        // then requests again.
        requestId = -1;
        super.onStop();
    }

    public void onItemClicked(int pos) {
        // pos comes from the adapter's click listener and indexes the current list.
        final RemoteVideoItemDescription description = videosList.get(pos);

        SearchResultScene scene = new SearchResultScene(
                getSceneManager(),
                getResourcesManager(),
                getSoundManager()
        );

        scene.setPlaylistId(description.getId(), description.getTitle());
        scene.configureVideoSource(sourceConfiguration);
        // The playlist scene reuses this source configuration and has its search disabled.
        scene.setDisableSearch(true);

        show(scene);
    }

    @Override
    public boolean isTutorialShown() {
        // Only the first call reads the stored flag: type 1 uses the 3D key, types 2 to 4 use the
        // 360 key. Unknown types, and every later call, return true, meaning no tutorial is shown.
        if (!tutorialShown) {
            tutorialShown = true;

            switch (sourceConfiguration.getVideoType()) {
                case 1:
                    return getResourcesManager().getProperty("tutorial_3d_channel", false);
                case 2:
                case 3:
                case 4:
                    return getResourcesManager().getProperty("tutorial_360_channel", false);
                default:
                    HLog.w(TAG, String.format("Unknown type of video: %d", sourceConfiguration.getVideoType()));
                    break;
            }
        }

        return true;
    }

    @Override
    public Scene getTutorial() {
        // The tag matches the property key that isTutorialShown reads. Unknown video types log a
        // warning and return null.
        Scene tutorial = null;
        switch (sourceConfiguration.getVideoType()) {
            case 1:
                tutorial = new Youtube3DTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
                tutorial.setTag("tutorial_3d_channel");
                break;
            case 2:
            case 3:
            case 4:
                tutorial = new Youtube360TutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
                tutorial.setTag("tutorial_360_channel");
                break;
            default:
                HLog.w(TAG, String.format("Unknown type of video: %d", sourceConfiguration.getVideoType()));
                break;
        }
        return tutorial;
    }

    public String getTitle() {

        // An explicit title always wins. Otherwise the source and type pair picks a string; for
        // example, source 1 with type 2 gives the 360 title of that source. Unmatched pairs return
        // null.
        if (chanelTitle != null) {
            return chanelTitle;
        }else {
            int type = sourceConfiguration.getVideoType();
            int source = sourceConfiguration.getVideoSource();
            if (source == 0 && type == 3) {
                return getString(R.string.channel_title_youtube_360);
            } else if (source == 0 && type == 4) {
                return getString(R.string.channel_title_youtube_360);
            } else if (source == 0 && type == 2) {
                return getString(R.string.channel_title_youtube_360);
            } else if (source == 0 && type == 1) {
                return getString(R.string.channel_title_youtube_3d);
            } else if (source == 1 && type == 3) {
                return getString(R.string.channel_title_youku_360);
            } else if (source == 1 && type == 4) {
                return getString(R.string.channel_title_youku_360);
            } else if (source == 1 && type == 2) {
                return getString(R.string.channel_title_youku_360);
            } else if (source == 1 && type == 1) {
                return getString(R.string.channel_title_youku_3d);
            }
        }

        return null;
    }

    public void setSkyboxItem(SkyboxItem skyboxItem) {
        this.skyboxItem = skyboxItem;
    }
}
