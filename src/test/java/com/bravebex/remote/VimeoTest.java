package com.bravebex.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.framework.SceneActivity;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.SearchResultScene;

import in.bravebex.AppHarness;
import in.bravebex.launcher.VimeoMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The Vimeo start: a channel's videos, their streams from the backend's dynamic script, and search, against the Vimeo replacement. */
@RunWith(RobolectricTestRunner.class)
public class VimeoTest {
    private static final List<String> STAFF_PICKS = Arrays.asList("Above the Fjords 360", "Lisbon Night Tram",
            "Inside the Glacier 360 3D", "The Paper Boat", "Desert Skydive 360", "Glacier Lagoon Kayak");

    @After
    public void serverAnswersAgain() {
        AppHarness.vimeo.setFailing(false);
    }

    private static AppHarness startWithChannel() {
        AppHarness app = new AppHarness(VimeoMainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(STAFF_PICKS), 10000));
        return app;
    }

    /** Opens the video and waits until it plays; the URL it plays. */
    private static String play(AppHarness app, String title) {
        ExoPlayerControl player = (ExoPlayerControl) AppHarness.field(app.click(title), "playerControl");
        assertTrue(app.runUntil(player::isPlaying, 10000));
        return (String) AppHarness.field(player, "contentUrl");
    }

    @Test
    public void channelVideosPlayTheStreamsOfTheDynamicScript() {
        AppHarness app = startWithChannel();
        String flat = play(app, "Lisbon Night Tram");
        assertTrue(flat, flat.startsWith(AppHarness.vimeo.getBaseUrl() + "/media/200000002/"));
        app.activeScene().onBack();
        app.runFor(100);
        String spherical = play(app, "Above the Fjords 360");
        assertTrue(spherical, spherical.startsWith(AppHarness.vimeo.getBaseUrl() + "/media/200000001/"));
        // The script downloaded the player pages (as HTML): the app did not fall back to reading them itself.
        List<String> requests = AppHarness.vimeo.getRequests();
        assertTrue(requests.containsAll(Arrays.asList("GET /video/200000002 text/html", "GET /video/200000001 text/html")));
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("GET /video/") && !r.endsWith(" text/html")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET " + spherical.substring(AppHarness.vimeo.getBaseUrl().length()) + " ")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /channels/staffpicks/videos?") && r.endsWith(" application/vnd.vimeo.*+json;version=3.2")));
    }

    @Test
    public void typedWordsListTheMatchingVimeoVideos() {
        AppHarness app = startWithChannel();
        ((SceneActivity) app.activity()).getResourcesManager().setProperty("tutorial_search_youtube", true);
        AppHarness.action(app, app.activeScene(), "Search");
        AppHarness.typeLine(app, app.activeScene(), "the glacier");

        assertTrue(app.runUntil(() -> app.activeScene() instanceof SearchResultScene && AppHarness.texts(app.activeScene())
                .containsAll(Arrays.asList("the glacier videos", "Inside the Glacier 360 3D", "Northern Lights 360")), 10000));
        assertFalse(AppHarness.texts(app.activeScene()).contains("Glacier Lagoon Kayak"));
    }

    @Test
    public void failingVimeoShowsTheErrorText() {
        AppHarness.vimeo.setFailing(true);
        AppHarness app = new AppHarness(VimeoMainActivity.class);

        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains("The search failed. Please try again."), 10000));
    }
}
