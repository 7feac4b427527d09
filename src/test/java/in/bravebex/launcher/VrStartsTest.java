package in.bravebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.bravebex.common.framework.AlertDialogueScene;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.scenes.ExitFromVRTurorialScene;
import com.bravebex.common.scenes.ExitFromVrScene;
import com.bravebex.onboarding.LauncherOnboardingTest;
import com.bravebex.onboarding.fragments.PermissionsFragment;
import com.bravebex.remote.controls.PlayerExoControl;
import com.bravebex.remote.scenes.ChannelScene;
import com.bravebex.remote.scenes.PlayerHUDScene;
import com.bravebex.remote.scenes.SearchResultScene;

import in.bravebex.AppHarness;
import in.bravebex.playlist.launcher.PlaylistLauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The starts for the channel browser and the HUD player, leaving VR for a permission, and the leave-VR tutorial. */
@RunWith(RobolectricTestRunner.class)
public class VrStartsTest {
    @Before
    public void freshBus() {
        AppHarness.freshBus();
    }

    @After
    public void serverAnswersAgain() {
        AppHarness.youtube.setFailing(false);
    }

    private static Scene dialogue(AppHarness app) {
        return AppHarness.dialogue(app.activeScene());
    }

    private static void click(AppHarness app, String text) {
        assertTrue(app.runUntil(() -> app.control(text) != null, 10000));
        app.control(text).click();
        app.runFor(100);
    }

    @Test
    public void channelStartListsTheChannelPlaylistsAndATileListsItsVideos() {
        AppHarness app = new AppHarness(ChannelMainActivity.class);

        assertTrue(app.activeScene() instanceof ChannelScene);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(Arrays.asList("VR Horror", "Cats in VR")), 10000));
        assertTrue(AppHarness.youtube.getRequests().stream().anyMatch(r -> r.contains("playlists?") && r.contains("channelId=UCbrvbxVrTestChannel0001")));
        click(app, "Cats in VR");

        assertTrue(app.activeScene() instanceof SearchResultScene);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).containsAll(Arrays.asList(
                "Cat Cafe Tour 360", "Kitten Playtime in 3D", "Cat vs Laser Pointer")), 10000));
    }

    @Test
    public void failedChannelListShowsTheErrorText() {
        AppHarness.youtube.setFailing(true);
        AppHarness app = new AppHarness(ChannelMainActivity.class);

        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains("Could not load the videos"), 10000));
    }

    @Test
    public void hudStartWithCameraPlaysTheChosenVideoOverTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHarness app = new AppHarness(HUDMainActivity.class);
        click(app, "Ghost Elevator VR");

        assertTrue(app.activeScene() instanceof PlayerHUDScene);
        PlayerExoControl player = (PlayerExoControl) AppHarness.field(app.activeScene(), "playerControl");
        assertTrue(app.runUntil(player::isPlaying, 10000));
        assertNotNull(AppHarness.field(app.activeScene(), "camera"));
        assertFalse((Boolean) AppHarness.field(app.activeScene(), "cameraUnavailable"));
    }

    @Test
    public void hudStartWithoutCameraLeavesVrForTheLauncherPermissionStepOnAllow() {
        // The user went through the permission step once and denied the camera.
        ContextExtensionsKt.setProperty(RuntimeEnvironment.getApplication(), "PERMISSIONS_SHOWN", true);
        LauncherOnboardingTest.shellInstalled();
        AppHarness app = new AppHarness(HUDMainActivity.class);
        click(app, "Ghost Elevator VR");
        assertTrue(dialogue(app) instanceof AlertDialogueScene);
        click(app, "Allow");

        assertTrue(app.runUntil(() -> app.activeScene() instanceof ExitFromVrScene, 5000));
        click(app, "Exit VR");

        Intent next = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(PlaylistLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.activity().isFinishing());
        AppHarness launcher = new AppHarness(PlaylistLauncherActivity.class);
        assertTrue(LauncherOnboardingTest.fragment(launcher) instanceof PermissionsFragment);
    }

    @Test
    public void daydreamHomeShowsTheLeaveVrTutorialUntilItWasFinished() {
        AppHarness first = new AppHarness(DayDreamMainActivity.class);
        assertTrue(dialogue(first) instanceof ExitFromVRTurorialScene);
        AppHarness.action(first, dialogue(first), "Finish");
        first.runUntil(() -> dialogue(first) == null, 5000);
        assertNull(dialogue(first));

        AppHarness second = new AppHarness(DayDreamMainActivity.class);
        assertTrue(second.activeScene() instanceof SearchResultScene);
        assertNull(dialogue(second));
    }
}
