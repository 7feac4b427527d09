package in.bravebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.remote.events.ApiRequestEvent;
import com.bravebex.remote.scenes.SearchResultScene;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VrHomeTest {
    public static class Requests {
        final List<ApiRequestEvent> events = new ArrayList<>();

        public void onEvent(ApiRequestEvent event) {
            events.add(event);
        }
    }

    @Test
    public void startShowsThePlaylistSceneAndAsksForItsVideos() {
        Requests requests = new Requests();
        EventBus.getDefault().register(requests);
        AppHarness app = new AppHarness(MainActivity.class);

        assertTrue(app.activeScene() instanceof SearchResultScene);
        assertEquals(1, app.scenes().size());
        ApiRequestEvent request = requests.events.get(0);
        assertEquals(ApiRequestEvent.REQUEST_VIDEOLIST, request.request);
        assertEquals(0, request.videoSource);
        assertEquals("PLtnxBbkTDgElRh-BCouneCC19e5KjUobq", request.bundle.getString("uid"));
        assertEquals(2, request.bundle.getInt("type"));
    }

    @Test
    public void daydreamStartShowsTheSameHomeWithoutTheMagnet() {
        AppHarness app = new AppHarness(DayDreamMainActivity.class);

        assertTrue(app.activeScene() instanceof SearchResultScene);
        assertFalse(((DayDreamMainActivity) app.activity()).getMagnetEnabled());
    }
}
