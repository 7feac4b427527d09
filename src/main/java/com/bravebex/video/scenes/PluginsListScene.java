/*
 * Shows the available plugins as a grid of labeled icons, with home and tutorial actions. It
 * registers with EventBus as sticky in onCreate and unregisters in onDestroy, so it gets the last
 * posted PluginsListEvent at once and later ones for its whole life, not only while started. Each
 * event replaces the list and status and refreshes the grid. A failed status lets a click request
 * the list again. Clicking a plugin opens a PluginScene for it.
 */
package com.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.ImageProvider;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.GridMenuControl;
import com.bravebex.common.controls.menus.MenuAdapter;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Text2BitmapHandler;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;
import com.bravebex.video.events.PluginsListEvent;
import com.bravebex.video.events.PluginsRequestEvent;
import com.bravebex.video.models.PluginItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PluginsListScene extends ActionsScene implements OnControlClick, MenuAdapter {
    private boolean homeButtonVisible = true;
    private GridMenuControl gridMenu = null;
    private TextboxControl emptyControl = null;
    private TextboxControl titleTextbox = null;
    private Text2BitmapHandler textBitmapHandler;

    /**
     * Makes isTutorialShown consult the stored property only on its first call.
     */
    private boolean tutorialShown = false;

    private List<PluginItem> plugins = null;

    private int status = 0;

    public PluginsListScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setRangeY((float) Math.PI / 2);

        final ImageControl menuTop = new ImageControl();
        menuTop.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar));
        menuTop.setSize(30, 0.08f);
        menuTop.setPivot(0.5f, 0.5f);
        menuTop.setPosition(0, -8, 0);
        menuTop.setSortIndex(-20);
        addControl(menuTop);

        titleTextbox = new TextboxControl();
        titleTextbox.setSize(30, 1.5f);
        titleTextbox.setGravityCenter();
        titleTextbox.setTextColor(0xFFFFFFFF);
        titleTextbox.setBackgroundColor(0x00000000);
        titleTextbox.setSortIndex(-10);
        titleTextbox.setPivot(0.5f, 0.5f);
        titleTextbox.setPosition(0, -9, 0.0f);
        // The title is fixed here, unlike the result scene, whose title comes from setters.
        titleTextbox.setText(getString(R.string.plugins_list_title));
        addControl(titleTextbox);


        textBitmapHandler = new Text2BitmapHandler(getResourcesManager().getContext(), 0xFFFFFFFF, 28f, 256, 256);

        gridMenu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager())
                .build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
        gridMenu.setItemSize(5f, 5f);
        gridMenu.setItemPadding(1f, 0.5f);
        gridMenu.setZ(0f);
        gridMenu.setY(3f);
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
        emptyControl.setText(getString(R.string.loading));
        gridMenu.setEmptyControl(emptyControl);

        addControl(gridMenu);

        try {
            // Sticky registration delivers the most recently posted PluginsListEvent right away,
            // so a list loaded before this scene existed shows without a new request.
            EventBus.getDefault().registerSticky(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        try {
            EventBus.getDefault().unregister(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> resultList = new ArrayList<>();
        // The flag is read each time getActions runs, so only calls to setHomeButtonVisible made
        // before that change which actions appear.
        if (homeButtonVisible) {
            resultList.add(new ActionItem(0,
                    R.drawable.home_normal,
                    R.drawable.home_pressed,
                    getString(R.string.actionbar_home)));
        }
        resultList.add(new ActionItem(1,
                R.drawable.tutorial_icon_normal,
                R.drawable.tutorial_icon_pressed,
                getString(R.string.actionbar_tutorial)));
        return resultList;
    }

    @Override
    public boolean onClick(@Nullable final Control control) {
        // Clicks the base scene does not handle are consumed only after a failed load, when they
        // post a plugins-list request with no parameters.
        if (!super.onClick(control)) {
            switch (status) {
                case PluginsListEvent.STATUS_FAILED:
                    // Failed load: a click requests an update
                    EventBus.getDefault().post(new PluginsRequestEvent(PluginsRequestEvent.REQUEST_PLUGINS_LIST));
                    break;
                default:
                    return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public void onActionClicked(final int action) {
        super.onActionClicked(action);

        // Action 0, the home button, goes back through onBack; action 1 shows the tutorial.
        switch (action) {
            case 0:
                onBack();
                break;
            case 1:
                showTutorial();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setAlpha(0f);
        setTargetAlpha(1f);
    }

    @Override
    public int getCount() {
        // A null list, before any event or from an event without items, counts as zero.
        return plugins == null ? 0 : plugins.size();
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
        final PluginItem item = plugins.get(position);
        // The position is stored as the uid so click can look the plugin up again.
        imageControl.setUid(position);
        imageControl.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                // The provider labels the plugin icon with its title, falling back to a decoded
                // placeholder when the plugin has no icon.
                Bitmap bitmap = item.icon;

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);
                }

                final Bitmap labeledBitmap = textBitmapHandler.buildLabeledBitmap(bitmap, item.title);
                // Only the placeholder decoded here is recycled, never the plugin's own icon.
                if (bitmap != item.icon) bitmap.recycle();
                return labeledBitmap;
            }
        });
    }

    @Override
    public Object getItem(int position) {
        return plugins.get(position);
    }

    @Override
    public void click(final Control control) {
        final int position = (int)control.getUid();
        final PluginItem item = plugins.get(position);

        final PluginScene pluginScene = new PluginScene(getSceneManager(), getResourcesManager(), getSoundManager());
        pluginScene.setPlugin(item);
        show(pluginScene);
    }

    /**
     * The first call marks the check as done and returns the stored "plugins_video" property,
     * defaulting to false; every later call returns true. With the property unset, the first call
     * returns false and the second returns true.
     */
    @Override
    public boolean isTutorialShown() {
        if (!tutorialShown) {
            tutorialShown = true;
            return getResourcesManager().getProperty("plugins_video", false);
        }
        return true;
    }

    @Override
    public Scene getTutorial() {
        final VideoTutorialScene tutorialScene = new VideoTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // The tag is the same key that isTutorialShown reads.
        tutorialScene.setTag("plugins_video");
        return tutorialScene;
    }

    public void setHomeButtonVisible(boolean isVisible) {
        this.homeButtonVisible = isVisible;
    }

    public void permissionsGranted() {

    }

    /**
     * The list and status are replaced on every event, whatever the status. The empty control is
     * then hidden, so updateEmptyState only chooses its text. Exceptions are printed and logged.
     */
    public void onEvent(final PluginsListEvent event) {
        try {
            status = event.status;
            plugins = event.pluginsItems;
            updateEmptyState();
            emptyControl.setVisible(false);
            gridMenu.notifyDatasetChanged();
        } catch (final Exception e) {
            e.printStackTrace();
            HLog.e("fftf", e.toString());
        }
    }
    
    /**
     * Loaded gives the empty text, failed gives the retry hint, and any other status gives the
     * loading text.
     */
    private void updateEmptyState() {
        switch (status) {
            case PluginsListEvent.STATUS_LOADED:
                emptyControl.setText(getString(R.string.empty));
                break;
            case PluginsListEvent.STATUS_FAILED:
                emptyControl.setText(getString(R.string.touch_to_update));
                break;
            default:
                emptyControl.setText(getString(R.string.loading));
                break;
        }
    }
}
