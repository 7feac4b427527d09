package com.bravebex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.bravebex.handlers.BravebexAuthRequestEvent;
import com.bravebex.handlers.BravebexAuthResponseEvent;
import com.bravebex.infrastructure.events.IResponseEvent;
import com.bravebex.social.services.BravebexSecurityContext;
import com.bravebex.social.services.data.UserAuthenticatedData;
import com.bravebex.social.services.events.RecommendationsReceivedEvent;
import com.bravebex.social.services.events.RecommendationsRequestEvent;
import com.bravebex.social.services.events.LogoutRequestEvent;
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.AccessTokenPreference;
import in.bravebex.playlist.PlaylistSocialService;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.BookmarkStatusReceivedEvent;
import in.bravebex.social.events.BookmarksReceivedEvent;
import in.bravebex.social.events.BookmarksRequestEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.events.SocialReactionEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSendResourceResultEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.social.services.network.ApiCollectionParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** The social handlers hosted by PlaylistSocialService, answering the app's bus events against SocialServer. */
@RunWith(RobolectricTestRunner.class)
public class SocialServiceTest {
    private static final String VIDEO = "youtube:hrCellar360";

    public static class Answers {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            events.add(event);
        }
    }

    private final EventBus bus = EventBus.getDefault();
    private final Answers answers = new Answers();
    private ServiceController<PlaylistSocialService> service;

    @Before
    public void startService() {
        assertNotNull(AppHarness.social); // servers up, bravebex.rootUrl set
        bus.removeAllStickyEvents();
        bus.register(answers);
        service = Robolectric.buildService(PlaylistSocialService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
        bus.unregister(answers);
        bus.removeAllStickyEvents();
    }

    @Test
    public void signInRegistersLogsInWithTheKeyLoadsTheProfileAndSignsOut() {
        bus.post(new BravebexAuthRequestEvent(0, null));
        BravebexAuthResponseEvent registered = await(BravebexAuthResponseEvent.class, e -> true);
        assertEquals(IResponseEvent.Companion.getSUCCESS(), registered.getStatus());
        bus.post(new BravebexAuthRequestEvent(0, "not-a-key"));
        assertEquals(IResponseEvent.Companion.getPERMANENT_ERROR(), await(BravebexAuthResponseEvent.class, e -> true).getStatus());
        bus.post(new BravebexAuthRequestEvent(0, registered.getPermanentKey()));
        BravebexAuthResponseEvent login = await(BravebexAuthResponseEvent.class, e -> true);
        assertEquals(registered.getPermanentKey(), login.getPermanentKey());

        bus.postSticky(new UserAuthenticatedRequestEvent(new UserAuthenticatedData("bravebex", login.getSessionId())));
        AuthenticatedEvent auth = await(AuthenticatedEvent.class, e -> e.getStatus() != 0);
        assertEquals(1, auth.getStatus());
        assertTrue(auth.getProfile().getUsername().startsWith("guest"));
        assertTrue(auth.getSecurityContexts().get(0) instanceof BravebexSecurityContext);

        bus.post(new LogoutRequestEvent());
        assertEquals(2, await(AuthenticatedEvent.class, e -> e.getStatus() != 0).getStatus());
    }

    @Test
    public void aWrittenCommentShowsInTheListAndTheTimeline() {
        String me = signIn().getProfile().getUsername();
        Bundle payload = new Bundle();
        payload.putString("message", "Who is down there?");
        payload.putLong("position", 7000);
        bus.post(new SocialRequestEvent(12, 0, request("comments", payload)));
        assertEquals(1, answer(SocialSendResourceResultEvent.class).getStatus());

        bus.post(new SocialRequestEvent(11, 0, request(null, null)));
        SocialCommentsEvent comments = answer(SocialCommentsEvent.class);
        assertEquals(1, comments.getTotal());
        ResourceItem comment = comments.getList().get(0);
        assertEquals("Who is down there?", comment.getPayload().getBundle("payload").getString("message"));
        assertEquals(me, comment.getCreator());

        Bundle timeline = request(null, null);
        timeline.putInt("interval", 5000);
        timeline.putString("filter", "type:comment");
        bus.post(new SocialRequestEvent(10, 0, timeline));
        SocialCommentsTimelineEvent intervals = answer(SocialCommentsTimelineEvent.class);
        assertEquals(1, intervals.getList().get(0).getIndex());
        assertEquals("Who is down there?", intervals.getList().get(0).getItems().get(0).getPayload().getBundle("payload").getString("message"));
    }

    @Test
    public void aReactionIsAddedAndRemoved() {
        signIn();
        bus.post(new SocialRequestEvent(4, 0, request("lol", new Bundle())));
        assertEquals(1, answer(SocialReactionEvent.class).getStatus());
        assertEquals("1 true", lol());

        bus.post(new SocialRequestEvent(5, 0, request("lol", new Bundle())));
        assertEquals(1, answer(SocialReactionEvent.class).getStatus());
        assertEquals("0 false", lol());
    }

    @Test
    public void withoutSignInAReactionAsksForItAndTheSignInStepAnswers() {
        bus.post(new SocialRequestEvent(4, 0, request("wow", new Bundle())));
        assertEquals(3, answer(SocialReactionEvent.class).getStatus());

        signIn();
        assertNotNull(AccessTokenPreference.Companion.getBraveBexAccessToken(service.get()));
        bus.post(new SocialRequestEvent(4, 0, request("wow", new Bundle())));
        assertEquals(1, answer(SocialReactionEvent.class).getStatus());
    }

    @Test
    public void aBookmarkIsAddedListedCheckedAndRemoved() {
        signIn();
        bus.post(new BookmarksRequestEvent(110, 0, VIDEO, new Bundle()));
        assertTrue(answer(BookmarkStatusReceivedEvent.class).isBookmarkCheckedState());
        bus.post(new BookmarksRequestEvent(130, 0, null, null, new ApiCollectionParameters(1, 10)));
        BookmarksReceivedEvent list = answer(BookmarksReceivedEvent.class);
        assertEquals(1, list.getTotal()); // X-Total-Count, whatever case the server writes it in
        assertEquals(VIDEO, list.getBookmarks().get(0).getSchemeId());

        bus.post(new BookmarksRequestEvent(120, 0, VIDEO, new Bundle()));
        answer(BookmarkStatusReceivedEvent.class);
        bus.post(new BookmarksRequestEvent(100, 0, VIDEO, new Bundle()));
        BookmarkStatusReceivedEvent check = answer(BookmarkStatusReceivedEvent.class);
        assertEquals("1 false", check.getStatus() + " " + check.isBookmarkCheckedState());
    }

    @Test
    public void recommendationsForAVideoLeadWithItsTags() {
        bus.post(new RecommendationsRequestEvent(VIDEO, 3, "score,title,icon,created,metaTags,type", "type:video"));
        RecommendationsReceivedEvent received = answer(RecommendationsReceivedEvent.class);
        assertEquals(3, received.getRecommendations().size());
        assertTrue(received.getRecommendations().get(0).getMetaTags().contains("horror"));
    }

    @Test
    public void aStopWatchNeedsNoSignInAndFeedbackReachesTheServer() {
        Bundle watched = new Bundle();
        watched.putLong("viewtime", 42_000);
        Bundle stopWatch = request("stop-watch", watched);
        stopWatch.putBoolean("allowUnauthorized", true);
        bus.post(new SocialRequestEvent(12, 0, stopWatch));
        assertEquals(1, answer(SocialSendResourceResultEvent.class).getStatus());

        int before = AppHarness.social.snapshot().getAsJsonArray("feedbacks").size();
        Bundle rating = new Bundle();
        rating.putInt("rating", 5);
        bus.post(new SocialRequestEvent(9, 0, rating));
        long end = System.currentTimeMillis() + 10_000; // feedback has no reply event
        while (AppHarness.social.snapshot().getAsJsonArray("feedbacks").size() == before && System.currentTimeMillis() < end) idle();
        assertEquals(5, AppHarness.social.snapshot().getAsJsonArray("feedbacks").get(before).getAsJsonObject()
                .getAsJsonObject("payload").get("rating").getAsInt());
    }

    /** The player's answer to a signed-out action: SocialAuthRequestEvent, then the sticky login result. */
    private AuthenticatedEvent signIn() {
        bus.post(new SocialAuthRequestEvent());
        AuthenticatedEvent auth = await(AuthenticatedEvent.class, e -> e.getStatus() != 0);
        assertEquals(1, auth.getStatus());
        return auth;
    }

    private String lol() {
        bus.post(new SocialRequestEvent(3, 0, request(null, null)));
        for (SummaryReactionItem item : answer(SocialSummaryReactionsEvent.class).getReactions())
            if (item.getType().equals("lol")) return item.getCount() + " " + item.isAdded();
        return "none";
    }

    private static Bundle request(String type, Bundle payloads) {
        Bundle bundle = new Bundle();
        bundle.putString("resourceid", VIDEO);
        if (type != null) bundle.putString("type", type);
        if (payloads != null) bundle.putBundle("payloads", payloads);
        return bundle;
    }

    /** The final answer (status other than 0, "loading") of that type. */
    private <T extends SocialBaseEvent> T answer(Class<T> type) {
        return await(type, e -> e.getStatus() != 0);
    }

    /** Idles the main looper until an event of that type matches (background work runs on the wall clock); it is taken off the list. */
    private <T> T await(Class<T> type, Predicate<T> test) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Object event : answers.events) {
                if (type.isInstance(event) && test.test(type.cast(event))) {
                    answers.events.remove(event);
                    return type.cast(event);
                }
            }
            idle();
        }
        fail("no answer " + type.getSimpleName());
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
