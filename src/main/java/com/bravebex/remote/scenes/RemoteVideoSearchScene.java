/*
 * Collects a search query from the text-input base scene and hands it to a new SearchResultScene
 * that uses this scene's video source configuration, logging the query as a "Search" action first.
 * The scene is also its own tutorial provider. isTutorialShown reads the stored property only on
 * its first call, and getTutorialScene chooses the tutorial from the source's video type. The
 * configuration starts as the default one and can be replaced with configureVideoSource before a
 * search runs.
 */
package com.bravebex.remote.scenes;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TutorialScene;
import com.bravebex.common.scenes.ITutorialProvider;
import com.bravebex.common.scenes.SimpleInputScene;
import com.bravebex.remote.RemoteVideoSourceConfiguration;

public class RemoteVideoSearchScene extends SimpleInputScene implements ITutorialProvider {
    //Флаг включения режима видимости кнопки "Главное меню"
    protected boolean homeButtonVisibility = true;
    /**
     * Set by the first isTutorialShown call; after that, the method reports the tutorial as shown
     * without reading the property again.
     */
    private boolean tutorialChecked = false;
    protected RemoteVideoSourceConfiguration videoSourceConfiguration;

    public RemoteVideoSearchScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        videoSourceConfiguration = RemoteVideoSourceConfiguration.defaultConfiguration;
        // Passes itself as the provider, since this class implements ITutorialProvider.
        setTutorialProvider(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setShowTutorialActionButtonIsVisible(true);
        // homeButtonVisibility is read only here, so setHomeButtonVisible has an effect only when
        // it is called before onCreate.
        setHomeActionButtonIsVisible(homeButtonVisibility);
        setWithSkybox(true);
    }

    @Override
    public void onInputFinished(final String text) {
        // Null or empty input does nothing: no result scene is created and no action is logged.
        if (!TextUtils.isEmpty(text)) {
            final SearchResultScene scene = new SearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.configureVideoSource(videoSourceConfiguration);
            scene.setSearchedText(text);
            final Bundle bundle = new Bundle();
            bundle.putString("Query", text);
            getSceneManager().getActionTracker().logAction("Search", bundle);
            show(scene);
        }
    }

    @Override
    public boolean isTutorialShown() {
        if (!tutorialChecked) {
            tutorialChecked = true;
            // The default is false, so with the property unset the first call returns false and
            // every later call on this instance returns true.
            return resourcesManager.getProperty("tutorial_search_youtube", false);
        } else {
            return true;
        }
    }

    @Override
    public Scene getTutorialScene() {
        TutorialScene scene;
        // Types 2, 3 and 4 share the 360 tutorial; every other type, including 1, gets the 3D
        // tutorial.
        switch (videoSourceConfiguration.getVideoType()) {
            case 2:
            case 3:
            case 4:
                scene = new Youtube360TutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
                break;
             default:
                 scene = new Youtube3DTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        }

        // The tag is the same key that isTutorialShown reads.
        scene.setTag("tutorial_search_youtube");
        return scene;
    }

    public void setHomeButtonVisible(boolean enabled) {
        homeButtonVisibility = enabled;
    }

    public void configureVideoSource(RemoteVideoSourceConfiguration configuration) {
        videoSourceConfiguration = configuration;
    }

    public RemoteVideoSourceConfiguration getVideoSourceConfiguration() {return videoSourceConfiguration;}
}
