/*
 * Loading screen for a plugin: on creation it shows a loading message, registers on the event bus
 * and posts a REQUEST_PLUGIN for the uid of the plugin given to setPlugin. The PluginEvent reply
 * either opens the plugin's default page, replacing this scene, or updates the status text, and
 * after a failure a tap re-sends the request. Default pages "list" and "categories" open a result
 * scene directly with list type 0 or 1, while "search" first asks the user for search text.
 */
package com.bravebex.video.scenes;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.scenes.SimpleInputScene;
import com.bravebex.common.scenes.SimpleInputSceneBuilder;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;
import com.bravebex.video.events.PluginEvent;
import com.bravebex.video.events.PluginsRequestEvent;
import com.bravebex.video.models.PluginItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PluginScene extends ActionsScene {

    private TextboxControl statusText = null;
    private PluginItem plugin = null;
    /**
     * Last status shown; a loaded event opens the plugin instead of being stored, so this stays at
     * loading or failed.
     */
    private int status = PluginEvent.STATIS_LOADING;

    public PluginScene(SceneManager sceneManager,
                       ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setRangeY((float) (Math.PI / 2f));

        statusText = new TextboxControl();
        statusText.setSize(30f, 1f);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(0f, 0f, 0f);
        statusText.setGravityCenter();
        statusText.setBackgroundColor(Color.TRANSPARENT);
        // Starts on the loading text to match the initial status.
        statusText.setText(getString(R.string.loading));
        addControl(statusText);

        // A registration failure is only printed; the request below is still posted.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted after registering so a reply delivered during the post still reaches onEvent;
        // plugin must already be set, as its uid is read here.
        EventBus.getDefault().post(
                new PluginsRequestEvent(PluginsRequestEvent.REQUEST_PLUGIN,
                        plugin.uid));
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actionButtons = new ArrayList<ActionsScene.ActionItem>();

        actionButtons.add(new ActionItem(0, R.drawable.back_normal,
                R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return actionButtons;
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if (!super.onClick(control)) {
            // A tap does something only after a failure, when it requests the plugin again. In
            // any other state the click is left unconsumed.
            if (status != PluginEvent.STATIS_FAILED) {
                return false;
            }
            // status stays failed until a new event arrives, so each tap before then posts another
            // request.
            EventBus.getDefault().post(
                    new PluginsRequestEvent(PluginsRequestEvent.REQUEST_PLUGIN, plugin.uid));
        }
        // Reached for clicks the parent handled and for a retry, so both count as consumed.
        return true;
    }

    @Override
    public void onActionClicked(int id) {
        super.onActionClicked(id);

        switch (id) {
            case 0: {
                onBack();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts transparent with full opacity as the target, so the scene fades in on each start.
        setAlpha(0f);
        setTargetAlpha(1f);
    }

    /**
     * Loaded events open the plugin without touching status; any other status is stored and shown.
     * Exceptions, such as one from opening the plugin, are printed and logged instead of
     * propagating to the event bus.
     */
    public void onEvent(PluginEvent event) {
        try {
            if (event.status == PluginEvent.STATIS_LOADED) {
                openPlugin(event.pluginItem);
            } else {
                status = event.status;
                updateStatusText();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.e("fftf", e.toString());
        }
    }

    private void openPlugin(final PluginItem item) {
        // Chooses the next scene from item.default_page; a null or unrecognised page opens nothing
        // and leaves this scene on its loading text.
        if ("list".equals(item.default_page)) {
            final PluginSearchResultScene scene = new PluginSearchResultScene(
                    getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setPlugin(item);
            // List type 0 with the plugin title, as against type 1 for categories below.
            scene.setVideoList(0, item.title);
            dismiss();
            show(scene);
        } else if ("search".equals(item.default_page)) {
            final SimpleInputScene inputScene = SimpleInputSceneBuilder
                    .getBuilder()
                    .withBackActionButton()
                    .withCompletionButtonText(
                            getString(R.string.video_search_button))
                    .build(getSceneManager(), getResourcesManager(),
                            getSoundManager(),
                            new SimpleInputSceneBuilder.InputFinishListener() {
                                @Override
                                public void onInputFinish(String text) {
                                    // Empty input opens no result scene.
                                    if (!TextUtils.isEmpty(text)) {
                                        final PluginSearchResultScene scene = new PluginSearchResultScene(
                                                getSceneManager(),
                                                getResourcesManager(),
                                                getSoundManager());
                                        scene.setPlugin(item);
                                        // Search type 0 with the entered text.
                                        scene.setSearchedText(0, text);
                                        show(scene);
                                    }
                                }
                            });
            // The input scene is built before this scene is dismissed; its callback later opens
            // results for the same item.
            dismiss();
            show(inputScene);
        } else if ("categories".equals(item.default_page)) {
            final PluginSearchResultScene scene = new PluginSearchResultScene(
                    getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setPlugin(item);
            // Same result scene as the list page, but with list type 1.
            scene.setVideoList(1, item.title);
            dismiss();
            show(scene);
        }
    }


    private void updateStatusText() {
        // Blank for loaded, the touch-to-update hint after a failure, and the loading message for
        // loading or any unknown code.
        switch (status) {
            case PluginEvent.STATIS_LOADED:
                statusText.setText("");
                break;
            case PluginEvent.STATIS_FAILED:
                statusText.setText(getString(R.string.touch_to_update));
                break;
            case PluginEvent.STATIS_LOADING:
            default:
                statusText.setText(getString(R.string.loading));
                break;
        }
    }

    /**
     * Must be set to a non-null plugin before onCreate and before any retry tap, both of which
     * read plugin.uid.
     */
    public void setPlugin(PluginItem plugin) {
        this.plugin = plugin;

    }
}
