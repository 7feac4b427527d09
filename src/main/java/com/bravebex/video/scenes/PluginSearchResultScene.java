/*
 * Shows a grid of query results from a plugin (videos or categories) under a title bar, fetching
 * them over EventBus and drawing each as a labeled thumbnail. One of setSearchedText, setVideoList
 * or setCategoryId picks the query and title, and may run before or after onCreate. onStart
 * registers for events and posts a PluginsRequestEvent when no results are held. onEvent stores
 * the returned items and refreshes the grid. The status field, set by each result event, sets the
 * empty-control text and decides whether an unhandled click retries the request; clicking an item
 * opens a nested result scene for a category or a player scene for a video, passing the same
 * plugin.
 */
package com.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.ImageProvider;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.GridMenuControl;
import com.bravebex.common.controls.menus.MenuAdapter;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Text2BitmapHandler;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;
import com.bravebex.video.events.PluginResultEvent;
import com.bravebex.video.events.PluginsRequestEvent;
import com.bravebex.video.models.PluginItem;
import com.bravebex.video.models.PluginResultItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PluginSearchResultScene extends ActionsScene implements OnControlClick, MenuAdapter {
    private GridMenuControl gridMenu = null;
    private TextboxControl emptyControl = null;
    private TextboxControl searchTextbox = null;
    private Text2BitmapHandler textBitmapHandler;
    private String titleText = null;
    private String searchedText = null;
    private String categoryId = null;

    private List<PluginResultItem> results = null;
    private PluginItem plugin = null;
    private int typeList = 0;
    private int status = 0;

    public PluginSearchResultScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setRangeY((float) Math.PI * 3f / 4f);

        final ImageControl menuTop = new ImageControl();
        menuTop.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        menuTop.setSize(30, 0.08f);
        menuTop.setPivot(0.5f, 0.5f);
        menuTop.setPosition(0, -8, 0);
        menuTop.setSortIndex(-20);
        addControl(menuTop);

        searchTextbox = new TextboxControl();
        searchTextbox.setSize(30, 1.5f);
        searchTextbox.setGravityCenter();
        searchTextbox.setTextColor(0xFFFFFFFF);
        searchTextbox.setBackgroundColor(0x00000000);
        searchTextbox.setSortIndex(-10);
        searchTextbox.setPivot(0.5f, 0.5f);
        searchTextbox.setPosition(0, -9, 0.0f);

        // A setter may have run before onCreate, when searchTextbox was still null, so the stored
        // title is applied here instead.
        if (!TextUtils.isEmpty(titleText)) {
            searchTextbox.setText(titleText);
        }

        addControl(searchTextbox);

        // Created before the grid so bindControl's image providers can draw titles onto
        // thumbnails.
        textBitmapHandler = new Text2BitmapHandler(getResourcesManager().getContext(), 0xFFFFFFFF, 28f, 256, 256);

        gridMenu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager())
                .build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
        gridMenu.setItemSize(5f, 5f);
        gridMenu.setItemPadding(1f, 0.5f);
        gridMenu.setZ(0f);
        gridMenu.setY(3f);
        // With 3 rows and 5 columns the grid shows at most 15 items at once.
        gridMenu.setMaxRows(3);
        gridMenu.setMaxColumns(5);
        gridMenu.setActionsButtonSize(3f, 2f);
        gridMenu.setAdapter(this);

        emptyControl = new TextboxControl();
        emptyControl.setSize(30, 1f);
        emptyControl.setPivot(0.5f, 0.5f);
        emptyControl.setPosition(0, 0, 0);
        emptyControl.setGravityCenter();
        emptyControl.setBackgroundColor(0x00000000);
        // Starts with the loading text, matching the default branch of updateEmptyState, until the
        // first result event arrives.
        emptyControl.setText(getString(R.string.loading));
        gridMenu.setEmptyControl(emptyControl);

        addControl(gridMenu);
    }

    /**
     * Sets a keyword query; the title is the text plus the localized videos label, so "cats"
     * becomes "cats" + " " + that label. The textbox is updated only if onCreate already built it.
     */
    public void setSearchedText(final int type_list, final String text) {
        typeList = type_list;
        searchedText = text;
        titleText = searchedText + " " + getString(R.string.video_videos);

        if (searchTextbox != null) {
            searchTextbox.setText(titleText);
        }
    }

    /**
     * Clears categoryId so requestSearchResults sends no category key, only the type and any
     * keywords set earlier.
     */
    public void setVideoList(final int type_list, final String title) {
        typeList = type_list;
        categoryId = null;
        titleText = title + " " + getString(R.string.video_videos);

        if (searchTextbox != null) {
            searchTextbox.setText(titleText);
        }
    }

    /**
     * click uses this with type 0 to open a category result as a nested scene.
     */
    public void setCategoryId(final int type_list, final String categoryId, final String title) {
        typeList = type_list;
        this.categoryId = categoryId;
        titleText = title + " " + getString(R.string.video_videos);

        if (searchTextbox != null) {
            searchTextbox.setText(titleText);
        }
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        // The single action has id 0, which onActionClicked maps to onBack.
        final ArrayList<ActionItem> resultList = new ArrayList<>();
        resultList.add(new ActionItem(0,
                R.drawable.back_normal,
                R.drawable.back_pressed,
                getString(R.string.actionbar_back)));
        return resultList;
    }

    @Override
    public void onActionClicked(final int action) {
        super.onActionClicked(action);

        switch (action) {
            case 0:
                onBack();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with unregister in onStop, so result events reach this scene only
        // while it is started; failures are printed rather than thrown.
        try {
            EventBus.getDefault().register(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        setAlpha(0f);
        setTargetAlpha(1f);

        // Only queries when nothing is loaded, so returning to this scene from a child scene keeps
        // the results it already has.
        if (results == null || results.isEmpty()) {
            requestSearchResults();
        }
    }

    /**
     * Keys are left out when their value is empty, while type is always sent. For example,
     * searchedText "cats", no category and typeList 2 give {keywords: "cats", type: 2}. The answer
     * comes back later as a PluginResultEvent in onEvent.
     */
    private void requestSearchResults() {
        final Bundle params = new Bundle(3);
        if (!TextUtils.isEmpty(searchedText)) {
            params.putString("keywords", searchedText);
        }

        if (!TextUtils.isEmpty(categoryId)) {
            params.putString("category", categoryId);
        }

        params.putInt("type", typeList);

        EventBus.getDefault().post(new PluginsRequestEvent(PluginsRequestEvent.REQUEST_QUERY, params));
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public int getCount() {
        // Before the first successful load results is null, which counts as zero items.
        return results == null ? 0 : results.size();
    }

    @Override
    public Control createControl() {
        final ImageControl item = new ImageControl();
        item.setOnClickListener(this);
        return item;
    }

    @Override
    public void bindControl(final Control control, final int position) {
        final ImageControl imageControl = (ImageControl) control;
        final PluginResultItem result = results.get(position);
        // The position is stored as the uid so click can map the control back to its index in
        // results.
        imageControl.setUid(position);
        imageControl.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                // The provider builds the image on demand: the item's own bitmap, or a decoded
                // placeholder when it has none, labeled with the title.
                Bitmap bitmap = result.image;

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);
                }

                final Bitmap labeledBitmap = textBitmapHandler.buildLabeledBitmap(bitmap, result.title);
                // Only the placeholder decoded here is recycled; result.image belongs to the item
                // and is left alone.
                if (bitmap != result.image) bitmap.recycle();
                return labeledBitmap;
            }
        });
    }

    /**
     * Loaded hides the empty control, failed shows the retry hint, and any other status shows the
     * loading text.
     */
    private void updateEmptyState() {
        switch (status) {
            case PluginResultEvent.STATIS_LOADED:
                emptyControl.setText(getString(R.string.empty));
                emptyControl.setVisible(false);
                break;
            case PluginResultEvent.STATIS_FAILED:
                emptyControl.setText(getString(R.string.touch_to_update));
                emptyControl.setVisible(true);
                break;
            default:
                emptyControl.setText(getString(R.string.loading));
                emptyControl.setVisible(true);
                break;
        }
    }

    /**
     * The status updates on every event, but results are replaced only on a loaded event, so a
     * failed event keeps any earlier items. Exceptions are printed and logged instead of thrown.
     */
    public void onEvent(final PluginResultEvent event) {
        try {
            status = event.status;
            updateEmptyState();

            if (status == PluginResultEvent.STATIS_LOADED) {
                results = event.items;
                gridMenu.notifyDatasetChanged();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            HLog.e("fftf", e.toString());
        }
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public void click(final Control control) {
        // The uid holds the position set in bindControl.
        final int position = (int)control.getUid();
        final PluginResultItem result = results.get(position);

        // A category opens another result scene for that category; any other result opens the
        // player with the same plugin.
        if (result.isCategory) {
            final PluginSearchResultScene pluginScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
            pluginScene.setPlugin(plugin);
            pluginScene.setCategoryId(0, result.uid, result.title);
            show(pluginScene);
        }
        else {
            final PluginPlayerScene playerScene = new PluginPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());
            playerScene.setPlugin(plugin);
            playerScene.setVideoItem(result);
            show(playerScene);
        }
    }

    public void setPlugin(final PluginItem plugin) {
        this.plugin = plugin;
    }

    /**
     * Clicks the base scene does not handle are consumed only while status is failed; otherwise
     * false is returned.
     */
    @Override
    public boolean onClick(@Nullable final Control control) {
        if (!super.onClick(control)) {
            switch (status) {
                case PluginResultEvent.STATIS_FAILED:
                    // Failed load: a click requests the results again
                    requestSearchResults();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return true;
    }
}
