package com.bravebex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.framework.Scene;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.ChannelScene;
import com.bravebex.remote.scenes.RemoteVideoSearchScene;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;

import in.bravebex.AppHarness;
import in.bravebex.launcher.YoukuMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Youku start: a user's playlists, a playlist's videos, an HLS stream and search, against the Youku replacement. */
@RunWith(RobolectricTestRunner.class)
public class YoukuTest {
    private static final List<String> PLAYLISTS = List.of("Temples of Kyoto 360", "Great Wall in VR", "City Nights 360");
    private static final List<String> WALL_360 = List.of("Great Wall Sunrise Walk 360",
            "Mutianyu Great Wall Cable Car 360", "Great Wall Snow Hike 360");

    @After
    public void serverAnswersAgain() {
        AppHarness.youku.setFailing(false);
    }

    private static AppHarness startWithPlaylists() {
        AppHarness app = new AppHarness(YoukuMainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(PLAYLISTS), 10000));
        assertFalse(AppHarness.texts(app.activeScene()).contains("Orbit 360"));
        return app;
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(Scene scene) {
        return ((List<RemoteVideoItemDescription>) AppHarness.field(scene, "videosList")).stream()
                .map(RemoteVideoItemDescription::getTitle).toList();
    }

    @Test
    public void playlistListsItsVideosAndAVideoPlaysItsHlsStream() {
        AppHarness app = startWithPlaylists();
        Scene playlist = app.click("Great Wall in VR");
        assertTrue(app.runUntil(() -> AppHarness.texts(playlist).containsAll(WALL_360.subList(0, 2)), 10000));
        // The grid binds only the columns in view; the list holds the whole playlist, in order.
        assertEquals(List.of(WALL_360.get(0), WALL_360.get(1), WALL_360.get(2), "Great Wall History Lecture"),
                titles(playlist));

        Scene player = app.click("Great Wall Sunrise Walk 360");
        ExoPlayerControl control = (ExoPlayerControl) AppHarness.field(player, "playerControl");
        assertTrue(app.runUntil(control::isPlaying, 10000));
        String url = (String) AppHarness.field(control, "contentUrl");
        assertTrue(url, url.startsWith(AppHarness.youku.getBaseUrl() + "playlist/m3u8?vid=XMjQ1MDIwMDAx&"));
        assertEquals(48000, control.getDuration());
        long position = control.getPosition();
        app.runFor(1000);
        assertTrue(control.getPosition() > position);
    }

    @Test
    public void searchFromTheChannelFindsVideosByATitleWordOfItsType() {
        AppHarness app = startWithPlaylists();
        ((ChannelScene) app.activeScene()).onActionClicked(1);
        app.runFor(50);
        ((RemoteVideoSearchScene) app.activeScene()).onInputFinished("wall");
        app.runFor(50);

        Scene results = app.activeScene();
        assertTrue(app.runUntil(() -> AppHarness.texts(results).containsAll(WALL_360), 10000));
        assertEquals(WALL_360, titles(results));
    }

    @Test
    public void failingReplacementShowsTheErrorText() {
        AppHarness.youku.setFailing(true);
        AppHarness app = new AppHarness(YoukuMainActivity.class);

        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains("Could not load the videos"), 10000));
    }
}
