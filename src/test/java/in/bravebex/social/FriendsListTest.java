package in.bravebex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.Scene;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.BravebexAuthenticationPreference;
import in.bravebex.launcher.FriendsMainActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.model.ProfileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The friends list in VR: the signed-in user's friend, and people search on the VR keyboard. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {
    @Before
    @After
    public void freshBus() {
        AppHarness.freshBus();
    }

    /** A request to the social replacement as another client sends it; the answer's JSON, or null. */
    public static JsonObject call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.social.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(c.getResponseCode() < 300);
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
    }

    /** A registered user with that name: its session token, id and permanent key. */
    public static String[] user(String name) throws IOException {
        JsonObject session = call("POST", "/register/bravebex", null, null);
        String token = session.get("session_token").getAsString();
        call("PUT", "/users/me", token, "{\"username\":\"" + name + "\"}");
        JsonObject profile = session.getAsJsonObject("profile");
        return new String[]{token, profile.get("_id").getAsString(),
                profile.getAsJsonArray("providers").get(0).getAsJsonObject().get("id").getAsString()};
    }

    /** Opens the keyboard from the search bar and searches for the text. */
    private static void search(AppHarness app, Scene scene, String text) {
        Control bar = (Control) AppHarness.field(scene, "searchFragment");
        ((Control) AppHarness.field(bar, "background")).click();
        app.runFor(500);
        AppHarness.typeLine(app, AppHarness.dialogue(scene), text);
    }

    /** The list's rows, as the scene holds them: the users' names. */
    private static List<String> rows(Scene scene) {
        List<?> items = (List<?>) AppHarness.field(AppHarness.field(scene, "friendListFragment"), "items");
        List<String> names = new ArrayList<>();
        for (Object item : items == null ? List.of() : items) {
            names.add(((ProfileItem) item).getUsername());
        }
        return names;
    }

    /** The list holds that user's row alone, and the row shows the name. */
    private static boolean shows(Scene scene, String name) {
        return rows(scene).equals(List.of(name))
                && AppHarness.texts(AppHarness.field(AppHarness.field(scene, "friendListFragment"), "menu")).contains(name);
    }

    /** The shown page's row of that user: the list binds each page into fresh holders. */
    private static Control row(Scene scene, String name) {
        for (Object holder : (List<?>) AppHarness.field(AppHarness.field(AppHarness.field(scene, "friendListFragment"), "menu"), "items")) {
            if (AppHarness.texts(holder).contains(name)) {
                return (Control) holder;
            }
        }
        return null;
    }

    private static boolean addButtonShown(Scene scene, String name) {
        return ((Control) AppHarness.field(row(scene, name), "addButton")).isVisible();
    }

    @Test
    public void listShowsTheFriendAndSearchFindsPeopleByPartOfTheirName() throws IOException {
        String[] me = user("lena"), hunter = user("ghosthunter"), owl = user("nightowl");
        call("POST", "/users/" + hunter[1] + "/follow", me[0], null);
        call("POST", "/users/" + me[1] + "/follow", hunter[0], null);
        // Signed out on this device, with lena's key stored, as after an earlier sign-in.
        BravebexAuthenticationPreference.INSTANCE.setPermanentKey(RuntimeEnvironment.getApplication(), me[2]);

        AppHarness app = new AppHarness(FriendsMainActivity.class);
        Scene scene = app.activeScene();
        assertTrue(app.runUntil(() -> shows(scene, "ghosthunter"), 10000));

        search(app, scene, "owl");
        assertTrue(app.runUntil(() -> shows(scene, "nightowl"), 10000));

        search(app, scene, "zzz");
        Object list = AppHarness.field(scene, "friendListFragment");
        Control label = (Control) AppHarness.field(list, "emptyLabel");
        assertTrue(app.runUntil(() -> "No people found".equals(AppHarness.textOf(label)) && rows(scene).isEmpty(), 10000));
        assertTrue(AppHarness.signedIn());
        assertEquals(me[1], EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class).getProfile().getUid());
    }

    @Test
    public void aClickOnAFoundUsersRowFollowsThemAndHidesTheAddButton() throws IOException {
        String[] me = user("mara"), moth = user("duskmoth");
        BravebexAuthenticationPreference.INSTANCE.setPermanentKey(RuntimeEnvironment.getApplication(), me[2]);
        AppHarness app = new AppHarness(FriendsMainActivity.class);
        Scene scene = app.activeScene();
        assertTrue(app.runUntil(() -> AppHarness.signedIn(), 10000));
        search(app, scene, "duskmoth");
        assertTrue(app.runUntil(() -> shows(scene, "duskmoth"), 10000));

        assertTrue(addButtonShown(scene, "duskmoth"));
        row(scene, "duskmoth").click();
        assertTrue(app.runUntil(() -> !addButtonShown(scene, "duskmoth"), 10000));
        JsonObject followed = null;
        for (JsonElement user : AppHarness.social.snapshot().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("_id").getAsString().equals(moth[1])) {
                followed = user.getAsJsonObject();
            }
        }
        assertEquals(me[1], followed.getAsJsonArray("followers").get(0).getAsString());
    }
}
