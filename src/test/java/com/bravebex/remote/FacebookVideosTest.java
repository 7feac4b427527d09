package com.bravebex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.authentication.facebook.activities.LinkFacebookActivity;
import com.bravebex.common.framework.Scene;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.VideoPlayerScene;
import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.FacebookVideosMainActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.stubs.facebook.FacebookGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Facebook videos in VR: the search results, another search on the VR keyboard, and the streams played. */
@RunWith(RobolectricTestRunner.class)
public class FacebookVideosTest {
    private static final List<String> TRAVEL = Arrays.asList("Venice Gondola Ride - 360 Travel",
            "Rome & Florence Walk | 360 Travel", "Skydive Over Dubai (360 Travel)");

    @Before
    public void freshBus() {
        AppHarness.freshBus();
    }

    @After
    public void serverAnswersAgain() {
        AppHarness.facebook.setFailing(false);
    }

    private static AppHarness startWithResults() {
        AppHarness app = new AppHarness(FacebookVideosMainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(TRAVEL), 10000));
        return app;
    }

    /** Opens the video and returns the URL that its player plays, or null when it fails to load. */
    private static String play(AppHarness app, String title) {
        Scene results = app.activeScene();
        VideoPlayerScene scene = (VideoPlayerScene) app.click(title);
        ExoPlayerControl player = (ExoPlayerControl) AppHarness.field(scene, "playerControl");
        assertTrue(app.runUntil(() -> player.isPlaying() || AppHarness.texts(scene).contains("Could not load the video"), 10000));
        String played = player.isPlaying() ? (String) AppHarness.field(player, "contentUrl") : null;
        scene.onBack();
        assertTrue(app.runUntil(() -> app.activeScene() == results, 5000));
        return played;
    }

    private static String media(int video, String name) {
        return AppHarness.facebook.media(FacebookGraph.VIDEOS.get(video), name);
    }

    @Test
    public void startListsItsWordsWithTheirTitlesAndASearchListsOthers() {
        AppHarness app = startWithResults();
        assertFalse(AppHarness.texts(app.activeScene()).contains("Coral Reef Night Dive 360"));

        app.activeScene().getResourcesManager().setProperty("tutorial_search_youtube", true);
        AppHarness.action(app, app.activeScene(), "Search");
        AppHarness.typeLine(app, app.activeScene(), "reef dive");
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains("Coral Reef Night Dive 360"), 10000));
        assertFalse(AppHarness.texts(app.activeScene()).contains(TRAVEL.get(0)));
    }

    @Test
    public void videosPlayTheirBestPageStreamElseTheGraphSourceOfTheSignedInFacebookUser() {
        AppHarness app = startWithResults();
        assertEquals(media(0, "1080p"), play(app, TRAVEL.get(0)));
        assertEquals(media(1, "hd"), play(app, TRAVEL.get(1)));
        // No streams on its page, and nobody signed in with Facebook: Graph can't be asked.
        assertEquals(null, play(app, TRAVEL.get(2)));

        EventBus.getDefault().post(new SocialAuthRequestEvent());
        assertTrue(app.runUntil(() -> EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class) != null, 10000));
        AppHarness link = new AppHarness(LinkFacebookActivity.class);
        assertTrue(link.runUntil(() -> EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class)
                .getSecurityContexts().stream().anyMatch(FacebookSecurityContext.class::isInstance), 10000));
        assertEquals(media(2, "source"), play(app, TRAVEL.get(2)));
    }

    @Test
    public void failingSearchShowsTheErrorText() {
        AppHarness.facebook.setFailing(true);
        AppHarness app = new AppHarness(FacebookVideosMainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains("The search failed. Please try again."), 10000));
    }
}
