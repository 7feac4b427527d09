package in.bravebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.bravebex.common.controls.Control;
import com.bravebex.common.fragments.menus.WithPermissionsPageMenuFragment;
import com.bravebex.common.framework.AlertDialogueScene;
import com.bravebex.common.framework.Scene;
import com.bravebex.video.controls.PlayerVLCControl;
import com.bravebex.video.scenes.ModeSelectionScene;
import com.bravebex.video.scenes.VideoHUDScene;
import com.bravebex.video.scenes.VideoListScene;
import com.bravebex.video.scenes.VideoScene;

import in.bravebex.AppHarness;
import in.bravebex.launcher.LocalVideosActivity;
import in.bravebex.launcher.LocalVideosHUDActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void userFiles() throws IOException {
        AppHarness.freshBus();
        for (String path : new String[]{"Holiday/beach.mp4", "Holiday/sunset.mkv", "Concerts/live.avi", "Concerts/notes.txt"}) {
            File file = new File(storage.getRoot(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[256]);
        }
    }

    @Test
    public void foldersOpenFilesThatPlayAndKeepTheChosenMode() {
        AppHarness app = browse(LocalVideosActivity.class, "Holiday");
        String files = String.join(" ", AppHarness.texts(app.activeScene()));
        assertTrue(files, files.contains("beach") && files.contains("sunset"));

        VideoScene video = open(app, "beach", VideoScene.class);
        assertTrue(String.join(" ", AppHarness.texts(video)).contains("beach"));
        PlayerVLCControl player = (PlayerVLCControl) AppHarness.field(video, "playerControl");
        video.onPlayPauseClicked();
        app.runFor(100);
        assertFalse(player.isPlaying());

        video.onModeClicked();
        app.runFor(100);
        ((ModeSelectionScene) AppHarness.dialogue(video)).setCurrentMode(1);
        assertTrue(app.clickText("OK"));
        app.runFor(500);
        video.onBack();
        app.runFor(500);
        VideoScene again = open(app, "beach", VideoScene.class);
        assertEquals(1, AppHarness.field(again, "videoMode"));
        // The detection result plays the file on its own thread before it sets the projection.
        PlayerVLCControl replay = (PlayerVLCControl) AppHarness.field(again, "playerControl");
        assertTrue(app.runUntil(() -> replay.getVideoType() == 2, 1000));

        // 360 side by side is spherical too: the view may look all round, up and down to the poles.
        again.onModeClicked();
        app.runFor(100);
        ((ModeSelectionScene) AppHarness.dialogue(again)).setCurrentMode(7);
        assertTrue(app.clickText("OK"));
        app.runFor(500);
        assertEquals(1.5707964f, (float) AppHarness.field(again, "rangeY"), 0f);
    }

    @Test
    public void hudPlayerPlaysOverTheCameraOrAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHarness app = browse(LocalVideosHUDActivity.class, "Concerts");
        VideoHUDScene hud = open(app, "live", VideoHUDScene.class);
        assertNotNull(AppHarness.field(hud, "camera"));
        assertFalse((Boolean) AppHarness.field(hud, "cameraFailed"));
        hud.onBack();
        app.runFor(500);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(app.clickText("live"));
        app.runFor(500);
        assertTrue(app.activeScene() instanceof VideoListScene);
        assertTrue(AppHarness.dialogue(app.activeScene()) instanceof AlertDialogueScene);
    }

    @Test
    public void withoutStorageTheGridOffersThePermission() {
        AppHarness app = new AppHarness(LocalVideosActivity.class);
        closeTutorial(app);
        Control folders = AppHarness.controls(app.activeScene()).stream()
                .filter(grid -> grid instanceof WithPermissionsPageMenuFragment && grid.isVisible()).findFirst().get();
        assertEquals(1f, ((Control) AppHarness.field(folders, "permissionRequireButton")).getAlpha(), 0f);
    }

    /** Starts the browser on the user's files, closes its first-open tutorial and opens the folder. */
    private AppHarness browse(Class<? extends Activity> start, String folder) {
        AppHarness.useStorage(storage.getRoot());
        AppHarness app = new AppHarness(start);
        closeTutorial(app);
        assertTrue(app.runUntil(() -> app.clickText(folder), 5000));
        app.runUntil(() -> false, 1000);
        return app;
    }

    private static void closeTutorial(AppHarness app) {
        assertTrue(app.runUntil(() -> app.clickText("Close"), 5000));
        assertTrue(app.runUntil(() -> AppHarness.dialogue(app.activeScene()) == null, 5000));
    }

    /** Opens the file and waits until its player plays it. */
    private static <T extends Scene> T open(AppHarness app, String title, Class<T> type) {
        assertTrue(app.runUntil(() -> app.clickText(title), 5000));
        assertTrue(app.describe(), app.runUntil(() -> type.isInstance(app.activeScene())
                && ((PlayerVLCControl) AppHarness.field(app.activeScene(), type == VideoScene.class ? "playerControl" : "player")).isPlaying(), 5000));
        return type.cast(app.activeScene());
    }
}
