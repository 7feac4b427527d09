package in.bravebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.events.ImageFileInfoRequestEvent;
import in.bravebex.launcher.events.ImageFileInfoResponseEvent;
import in.bravebex.launcher.events.VideoFileInfoReqeustEvent;
import in.bravebex.launcher.events.VideoFileInfoResponseEvent;
import in.bravebex.launcher.models.ExternalImageModel;
import in.bravebex.launcher.models.ExternalVideoModel;
import in.bravebex.launcher.services.SensorService;
import in.bravebex.playlist.launcher.PlaylistLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

/** The launcher's utility services: file info look-ups on the bus, and tilt-to-VR. */
@RunWith(RobolectricTestRunner.class)
public class LauncherServicesTest {
    public static class Answers {
        final List<Object> events = new ArrayList<>();

        public synchronized void onEvent(ImageFileInfoResponseEvent event) {
            events.add(event.getModel());
        }

        public synchronized void onEvent(VideoFileInfoResponseEvent event) {
            events.add(event.getModel());
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() {
        AppHarness.freshBus();
    }

    @Test
    public void fileInfoRequestsAreAnsweredFromTheMediaStore() {
        ContentValues videoRow = new ContentValues();
        videoRow.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        videoRow.put(MediaStore.Video.Media.DISPLAY_NAME, "tour.mp4");
        videoRow.put(MediaStore.Video.Media.TITLE, "Tour");
        Uri video = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoRow);
        ContentValues imageRow = new ContentValues();
        imageRow.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        imageRow.put(MediaStore.Images.Media.DISPLAY_NAME, "pano.jpg");
        Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageRow);
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);

        EventBus.getDefault().post(new VideoFileInfoReqeustEvent(new Intent(Intent.ACTION_VIEW, video)));
        assertTrue(app.runUntil(() -> answers.events.size() == 1, 5000));
        EventBus.getDefault().post(new ImageFileInfoRequestEvent(new Intent(Intent.ACTION_VIEW, image)));
        assertTrue(app.runUntil(() -> answers.events.size() == 2, 5000));
        // A file that the media store doesn't hold gets a model with empty fields.
        EventBus.getDefault().post(new VideoFileInfoReqeustEvent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/unknown.mp4"))));
        assertTrue(app.runUntil(() -> answers.events.size() == 3, 5000));

        ExternalVideoModel found = (ExternalVideoModel) answers.events.get(0);
        assertTrue(found.getPath(), found.getPath().endsWith(".mp4") && found.getPath().contains("/Movies/tour"));
        assertEquals("Tour", found.getTitle());
        ExternalImageModel picture = (ExternalImageModel) answers.events.get(1);
        assertEquals(image.getLastPathSegment(), String.valueOf(picture.getImageId()));
        assertTrue(picture.getFilePath(), picture.getFilePath().contains("/DCIM/pano"));
        assertEquals("pano.jpg", picture.getTitle());
        ExternalVideoModel missing = (ExternalVideoModel) answers.events.get(2);
        assertEquals("", missing.getPath());
    }

    @Test
    public void tiltingThePhoneAboutZOpensTheVrHomeAndStopsTheService() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);
        SensorService service = app.service(SensorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // 15 degrees a second about Z, one event a second: the first sets the time base.
        for (int second = 1; second <= 4; second++) {
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setTimestamp(second * 1_000_000_000L).setValues(new float[]{0f, 0f, (float) Math.toRadians(15)}).build());
        }

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
