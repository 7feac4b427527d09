package com.bravebex.social;

import static in.bravebex.AppHarness.dialogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.Scene;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.fragments.RemoteVideoPlayerControlsFragment;
import com.bravebex.remote.scenes.CommentsListScene;
import com.bravebex.remote.scenes.NewCommentScene;
import com.bravebex.remote.scenes.RecommendationsScene;
import com.bravebex.remote.scenes.VideoPlayerScene;
import com.bravebex.social.services.data.UserAuthenticatedData;
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.MainActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.FriendsListTest;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.ResourceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/** A signed-in user in the VR player: comments, reacts, bookmarks, and gets recommendations at the end. */
@RunWith(RobolectricTestRunner.class)
public class SocialPlayerTest {
    private static final String TITLE = "Abandoned Asylum 360 VR Horror";
    private static final String VIDEO = "youtube:hrAsylum360";
    private static final String COMMENT = "Who is down there?";

    @Before
    @After
    public void freshBus() {
        AppHarness.freshBus();
        assertNotNull(AppHarness.social);
    }

    static boolean signedIn(int providers) {
        return AppHarness.signedIn() && EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class).getSecurityContexts().size() == providers;
    }

    /** A list row shows its author, age and message together. */
    private static boolean shows(Object group, String text) {
        return AppHarness.texts(group).stream().anyMatch(t -> t.contains(text));
    }

    private static String shownComment(Object panel) {
        ResourceItem item = (ResourceItem) AppHarness.field(panel, "currentItem");
        return item == null ? null : item.getPayload().getBundle("payload").getString("message");
    }

    static void click(AppHarness app, Object owner, String control) {
        ((Control) AppHarness.field(owner, control)).click();
        app.runFor(50);
    }

    private static String count(Object owner, String label) {
        return AppHarness.textOf((Control) AppHarness.field(owner, label));
    }

    /** How many records of that type the social server holds for the video. */
    private static long serverCount(String list, String type) {
        long n = 0;
        for (JsonElement e : AppHarness.social.snapshot().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            n += o.has("resource") && VIDEO.equals(o.get("resource").getAsString())
                    && type.equals(o.get("type").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void signedInUserCommentsReactsBookmarksAndIsRecommendedMore() {
        AppHarness app = new AppHarness(MainActivity.class);
        // The player's own sign-in for a signed-out user makes a guest account, which may not comment
        // or vote; linking a phone (firebase) account, posted as LinkFacebookPresenter posts its
        // provider, makes a full user.
        EventBus.getDefault().post(new SocialAuthRequestEvent());
        assertTrue(app.runUntil(() -> signedIn(1), 10000));
        EventBus.getDefault().post(new UserAuthenticatedRequestEvent(
                new UserAuthenticatedData("firebase", "phone-5550100")));
        assertTrue(app.runUntil(() -> signedIn(2), 10000));
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains(TITLE), 10000));
        for (Control control : AppHarness.controls(app.activeScene())) {
            if (TITLE.equals(AppHarness.textOf(control))) {
                control.click();
            }
        }
        app.runFor(50);
        VideoPlayerScene scene = (VideoPlayerScene) app.activeScene();
        Object timeline = AppHarness.field(scene, "timelineFragment");
        Object single = AppHarness.field(timeline, "commentFragment");
        RemoteVideoPlayerControlsFragment controls =
                (RemoteVideoPlayerControlsFragment) AppHarness.field(scene, "controlsFragment");
        ExoPlayerControl player = (ExoPlayerControl) AppHarness.field(scene, "playerControl");
        assertTrue(app.runUntil(() -> AppHarness.field(timeline, "intervalsByIndex") != null
                && player.getPosition() > 0, 10000));

        // A little into the video, compose from the timeline's comment panel (the player pauses).
        click(app, single, "composeCommentButton");
        NewCommentScene compose = (NewCommentScene) dialogue(scene);
        compose.onTextChange(COMMENT);
        click(app, compose, "submitButton");
        // The panel over the timeline holds the new comment (its view draws only when looked at).
        assertTrue(app.runUntil(() -> COMMENT.equals(shownComment(single)), 10000));
        assertEquals("1", count(controls, "commentsLabel"));
        assertEquals(1, serverCount("posts", "comment"));

        // The panel's expand button lists the video's comments.
        assertTrue(app.runUntil(() -> dialogue(scene) == null, 2000));
        click(app, single, "expandCommentsButton");
        Scene list = dialogue(scene);
        assertTrue(list instanceof CommentsListScene);
        assertTrue(app.runUntil(() -> shows(list, COMMENT), 10000));
        click(app, list, "closeBackgroundControl");
        assertTrue(app.runUntil(() -> dialogue(scene) == null, 2000));

        // The reactions button adds a like and a second press takes it back.
        click(app, controls, "reactionsButton");
        assertTrue(app.runUntil(() -> "1".equals(count(controls, "reactionsLabel")), 2000));
        assertTrue(app.runUntil(() -> serverCount("reactions", "like") == 1, 10000));
        click(app, controls, "reactionsButton");
        assertTrue(app.runUntil(() -> "0".equals(count(controls, "reactionsLabel")), 2000));
        assertTrue(app.runUntil(() -> serverCount("reactions", "like") == 0, 10000));

        click(app, controls, "bookmarkButton");
        assertTrue(app.runUntil(controls::getBookmarkActive, 2000));
        assertTrue(app.runUntil(() -> serverCount("bookmarks", "bookmark") == 1, 10000));

        // Playing on to the end shows the recommendations, with the new comment beside them.
        click(app, controls, "playPauseControl");
        assertTrue(app.runUntil(() -> dialogue(scene) instanceof RecommendationsScene, 10000));
        Scene end = dialogue(scene);
        assertTrue(app.runUntil(() -> AppHarness.texts(end).contains("The Cellar - 360 Horror Short")
                && shows(end, COMMENT), 10000));
    }

    /** Holds the player's summary request until the service has answered it, as a quick answer under load comes. */
    public static class SummaryFirst {
        private final CountDownLatch answered = new CountDownLatch(1);

        public void onEvent(SocialRequestEvent event) throws InterruptedException {
            if (event.getRequestMean() == 3) {
                answered.await(10, TimeUnit.SECONDS);
            }
        }

        public void onEvent(SocialSummaryReactionsEvent event) {
            if (event.getStatus() == 1) {
                answered.countDown();
            }
        }
    }

    @Test
    public void aVideosReactionsCountShowsWhenTheSummaryAnswersFirst() throws IOException {
        String title = "The Cellar - 360 Horror Short";
        FriendsListTest.call("POST", "/resources/youtube:hrCellar360/type/scary", FriendsListTest.user("cellarfan")[0], null);
        EventBus.getDefault().register(new SummaryFirst(), -1);
        AppHarness app = new AppHarness(MainActivity.class);
        assertTrue(app.runUntil(() -> AppHarness.texts(app.activeScene()).contains(title), 10000));
        Scene scene = app.click(title);
        Object controls = AppHarness.field(scene, "controlsFragment");
        assertTrue(app.runUntil(() -> "1".equals(count(controls, "reactionsLabel")), 10000));
        // The reactions panel labels each emotion with its count; "scary" is the fourth.
        Object emotions = AppHarness.field(AppHarness.field(scene, "reactionsFragment"), "emotionsControl");
        assertTrue(app.runUntil(() -> "1".equals(
                AppHarness.field(((Object[]) AppHarness.field(emotions, "emotions"))[3], "label")), 10000));
    }
}
