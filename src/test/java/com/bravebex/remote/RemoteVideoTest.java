package com.bravebex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.RecommendationsScene;
import com.bravebex.remote.scenes.VideoPlayerScene;

import in.bravebex.AppHarness;
import in.bravebex.launcher.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The start grid of the "VR Horror" playlist and the player, against the YouTube replacement. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoTest {
    private static final List<String> VR_HORROR = Arrays.asList("Abandoned Asylum 360 VR Horror",
            "The Cellar - 360 Horror Short", "Haunted Forest Walk in 3D", "Cat in the Attic (360 Horror)",
            "Ghost Elevator VR", "Night Shift Jumpscare");

    @After
    public void serverAnswersAgain() {
        AppHarness.youtube.setFailing(false);
    }

    private static AppHarness startWithGrid() {
        AppHarness app = new AppHarness(MainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(VR_HORROR), 10000));
        return app;
    }

    private static VideoPlayerScene open(AppHarness app, String title) {
        return (VideoPlayerScene) app.click(title);
    }

    @Test
    public void startFillsTheGridWithThePlaylistVideos() {
        AppHarness app = startWithGrid();

        Control emptyLabel = (Control) AppHarness.field(app.activeScene(), "emptyLabel");
        assertEquals(0f, emptyLabel.getTargetAlpha(), 0f);
        assertTrue(app.runUntil(() -> AppHarness.youtube.getRequests().stream()
                .anyMatch(r -> r.startsWith("/thumbs/hrAsylum360.png")), 5000));
    }

    @Test
    public void failedListShowsTheErrorText() {
        AppHarness.youtube.setFailing(true);
        AppHarness app = new AppHarness(MainActivity.class);

        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene())
                .contains("The search failed. Please try again."), 10000));
        Control emptyLabel = (Control) AppHarness.field(app.activeScene(), "emptyLabel");
        assertEquals(1f, emptyLabel.getTargetAlpha(), 0f);
    }

    @Test
    public void chosenVideoPlaysTheStreamTheReplacementGaveThenRecommends() {
        AppHarness app = startWithGrid();
        VideoPlayerScene scene = open(app, "Haunted Forest Walk in 3D");
        ExoPlayerControl player = (ExoPlayerControl) AppHarness.field(scene, "playerControl");

        assertTrue(app.runUntil(player::isPlaying, 10000));
        // Side-by-side 3D on a flat screen; the narrow test display takes the smallest stream.
        String stream = AppHarness.youtube.getBaseUrl() + "media/hrForestSBS/18.mp4";
        assertEquals(stream, AppHarness.field(player, "contentUrl"));
        assertTrue(AppHarness.youtube.getRequests().contains("/media/hrForestSBS/18.mp4"));
        PlayerDisplayControl display = player.getPlayerDisplayControl();
        assertEquals(1, display.getVideoType());
        assertEquals(2, display.getMode());
        assertTrue(display.getSurfaceTexture() != null);

        // After a quality change, a recommended 360 video plays in its own projection, from its start.
        app.runFor(500);
        scene.onQualityClicked();
        app.runFor(50);
        app.click(AppHarness.dialogue(scene), "1080p");
        assertTrue(app.runUntil(() -> AppHarness.dialogue(scene) instanceof RecommendationsScene, 10000));
        assertTrue(app.runUntil(() -> AppHarness.texts(AppHarness.dialogue(scene)).containsAll(
                Arrays.asList("\"HAUNTED FOREST WALK IN 3D\"", "Cat Cafe Tour 360")), 10000));
        app.click(AppHarness.dialogue(scene), "Cat Cafe Tour 360");
        assertTrue(app.runUntil(player::isPlaying, 10000));
        assertTrue(player.getPosition() < 400);
        assertEquals(2, display.getVideoType());
        assertEquals(0, display.getMode());
    }

    @Test
    public void videoWithoutStreamsShowsTheFailureText() {
        AppHarness app = startWithGrid();
        AppHarness.youtube.setFailing(true);
        VideoPlayerScene scene = open(app, "Ghost Elevator VR");

        assertTrue(app.runUntil(() -> AppHarness.texts(scene).contains("Could not load the video"), 10000));
        assertFalse(((ExoPlayerControl) AppHarness.field(scene, "playerControl")).isPlaying());
    }
}
