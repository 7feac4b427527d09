package com.bravebex.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.bravebex.common.framework.security.ISecurityContext;
import com.bravebex.infrastructure.concurrent.Priority;
import com.bravebex.infrastructure.events.IResponseEvent;
import com.bravebex.pulse.services.events.ReadabilityRequestEvent;
import com.bravebex.pulse.services.events.ReadabilityResponseEvent;
import com.bravebex.pulse.services.events.pulse.AddDeckRequestEvent;
import com.bravebex.pulse.services.events.pulse.AddSourceRequestEvent;
import com.bravebex.pulse.services.events.pulse.EditDeckRequestEvent;
import com.bravebex.pulse.services.events.pulse.ListSourcesRequestEvent;
import com.bravebex.pulse.services.events.pulse.MyDecksRequestEvent;
import com.bravebex.pulse.services.events.pulse.RemoveDeckRequestEvent;
import com.bravebex.pulse.services.events.pulse.SendUserCategoryPreferencesRequestEvent;
import com.bravebex.pulse.services.events.pulse.SendUserCategoryPreferencesResponseEvent;
import com.bravebex.pulse.services.events.rss.FindRssRequest;
import com.bravebex.pulse.services.events.rss.FindRssResponse;
import com.bravebex.pulse.services.events.rss.ReadRssRequestEvent;
import com.bravebex.pulse.services.events.rss.ReadRssResponseEvent;
import com.bravebex.remote.external.ExternalSource;
import com.bravebex.remote.external.ExternalSourceExecutionScripts;
import com.bravebex.remote.external.PagerData;
import com.bravebex.remote.external.VideoStreamReference;
import com.bravebex.remote.external.services.AddExternalSourceRequestEvent;
import com.bravebex.remote.external.services.AddExternalSourceResponseEvent;
import com.bravebex.remote.external.services.GetVideoFromExternalSourceRequestEvent;
import com.bravebex.remote.external.services.GetVideoFromExternalSourceResponseEvent;
import com.bravebex.remote.external.services.ListExternalSourcesRequestEvent;
import com.bravebex.remote.external.services.ListExternalSourcesResponseEvent;
import com.bravebex.remote.external.services.ListVideosFromExternalSourceRequestEvent;
import com.bravebex.remote.external.services.ListVideosFromExternalSourceResponseEvent;
import com.bravebex.remote.external.services.SearchVideosFromExternalSourceRequestEvent;
import com.bravebex.remote.external.services.SearchVideosFromExternalSourceResponseEvent;
import com.bravebex.social.SocialServiceTest;
import com.bravebex.social.services.FacebookSecurityContext;
import com.bravebex.social.services.TwitterApiHandler;
import com.bravebex.social.services.events.TwitterAuthUrlResponse;
import com.bravebex.social.services.events.TwitterRequestEvent;
import com.bravebex.social.services.events.TwitterResponse;
import com.bravebex.social.services.events.SocialAddDeckResultEvent;
import com.bravebex.social.services.events.SocialAddSourceResultEvent;
import com.bravebex.social.services.events.SocialEditDeckResultEvent;
import com.bravebex.social.services.events.SocialRemoveDeckResultEvent;
import com.bravebex.social.services.events.SocialSourcesResultEvent;
import com.bravebex.social.services.events.SocialUserDecksResultEvent;
import com.bravebex.social.services.models.sources.SourceModel;
import com.bravebex.social.services.models.sources.TextSourceModel;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.MainActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.UploadRequestEvent;
import in.bravebex.social.events.UploadStatusReceivedEvent;
import in.bravebex.social.events.UploadsReceivedEvent;
import in.bravebex.social.model.UserDeckModel;
import in.bravebex.social.services.data.UploadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Predicate;

/** The Pulse and external-source handlers that the app hosts, called as a caller posts their request events. */
@RunWith(RobolectricTestRunner.class)
public class PulseHandlersTest {
    private final SocialServiceTest.Answers answers = new SocialServiceTest.Answers();
    private AppHarness app;

    @Before
    public void startApp() {
        AppHarness.freshBus();
        app = new AppHarness(MainActivity.class);
        EventBus.getDefault().register(answers);
    }

    @After
    public void freshBus() {
        AppHarness.freshBus();
    }

    @Test
    public void aDeckOfANewSourceIsMadeListedEditedAndRemoved() {
        // Signed out, the category preferences go without a token.
        post(new SendUserCategoryPreferencesRequestEvent(1, List.of("news")));
        assertEquals(IResponseEvent.Companion.getSUCCESS(), await(SendUserCategoryPreferencesResponseEvent.class, e -> true).getStatus());
        signIn();
        TextSourceModel feed = new TextSourceModel("", "Cellar Stories");
        feed.setRssUrl("http://stories.example/rss");
        post(new AddSourceRequestEvent(2, feed));
        SourceModel source = answer(SocialAddSourceResultEvent.class).getSource();
        post(new AddSourceRequestEvent(3, feed)); // known already: the server's copy comes back
        assertEquals(source.getId(), answer(SocialAddSourceResultEvent.class).getSource().getId());
        post(new ListSourcesRequestEvent(4, new ApiCollectionParameters(1, 10), "cellar"));
        assertEquals(1, answer(SocialSourcesResultEvent.class).getTotal());

        UserDeckModel deck = new UserDeckModel("", UserDeckModel.DECK_TYPE_CUSTOM);
        deck.setTitle("Night reading");
        deck.getSources().put(source.getId(), source);
        post(new AddDeckRequestEvent(5, deck));
        UserDeckModel made = answer(SocialAddDeckResultEvent.class).getDeck();
        assertEquals("Cellar Stories", made.getSources().get(source.getId()).getName());
        made.setTitle("Late night reading");
        post(new EditDeckRequestEvent(6, made));
        assertEquals("Late night reading", answer(SocialEditDeckResultEvent.class).getDeck().getTitle());
        assertEquals("Late night reading", myDecks().get(0).getTitle());

        post(new RemoveDeckRequestEvent(7, made.getId()));
        assertEquals(1, answer(SocialRemoveDeckResultEvent.class).getStatus());
        assertTrue(myDecks().isEmpty());
    }

    @Test
    public void aFeedIsFoundOnAPageAndReadIntoItems() throws Exception {
        String page = AppHarness.social.getBaseUrl() + "/site/vrnews";
        List<TextSourceModel> found;
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A page that doesn't answer yet, taken first, holds one of the pool's threads, not the others.
            post(new FindRssRequest(0, "http://127.0.0.1:" + silent.getLocalPort() + "/", Priority.HIGH));
            post(new FindRssRequest(1, page, 0));
            found = await(FindRssResponse.class, e -> true).getSources();
            assertEquals(page + "/rss", found.get(0).getRssUrl()); // the page's port kept
            assertTrue(app.runUntil(() -> AppHarness.social.pulse.snapshot().getAsJsonArray("inbox").size() == 1, 10000));
        }

        post(new ReadRssRequestEvent(2, found.get(0).getRssUrl(), 0));
        ReadRssResponseEvent read = await(ReadRssResponseEvent.class, e -> true);
        assertEquals("VR News Daily", read.getChannel().getName());
        assertEquals("Why horror works in 360", read.getItems().get(1).getTitle());
        assertEquals("Max Dread", read.getItems().get(1).getContentAuthor());

        post(new FindRssRequest(3, "stories.example/site/vrnews", 0)); // no scheme: answered as failed
        assertEquals(IResponseEvent.Companion.getPERMANENT_ERROR(), await(FindRssResponse.class, e -> e.getRequest().getRequestId() == 3).getStatus());
    }

    @Test
    public void anArticleIsReadFromItsPageAndARefusedDomainRefused() {
        post(new ReadabilityRequestEvent(1, AppHarness.social.getBaseUrl() + "/site/vrnews/horror-in-360"));
        ReadabilityResponseEvent article = await(ReadabilityResponseEvent.class, e -> true);
        assertEquals(200, article.getResult().getStatusCode()); // x-remote-status, whatever its case
        assertEquals("Max Dread", article.getResult().getAuthor());
        assertTrue(article.getResult().getContent().contains("not looking at"));

        post(new ReadabilityRequestEvent(2, "https://news.paywall.example/story"));
        assertEquals(403, await(ReadabilityResponseEvent.class, e -> true).getResult().getStatusCode());
    }

    @Test
    public void aFacebookUserUploadsAVideoRetitlesItAndFindsItListed() {
        AuthenticatedEvent auth = signIn();
        List<ISecurityContext> contexts = new ArrayList<>(auth.getSecurityContexts());
        contexts.add(new FacebookSecurityContext(new FacebookSecurityContext.FacebookFields(null, "fb-1001")));
        post(new AuthenticatedEvent(1, null, auth.getProfile(), contexts, auth.getBravebexToken()));
        post(new UploadRequestEvent(110, 1, new UploadData("facebook:clip1", "Attic", "http://icons.example/a.png", 30, new ArrayList<>(List.of("360")))));
        assertEquals("facebook:clip1", answer(UploadStatusReceivedEvent.class).getResourceId());
        post(new UploadRequestEvent(115, 2, new UploadData("facebook:clip1", "Attic at night", null)));
        assertEquals(1, answer(UploadStatusReceivedEvent.class).getStatus());
        post(new UploadRequestEvent(120, 3, auth.getProfile(), "ownerFacebookId:fb-1001", new ApiCollectionParameters(0, 10)));
        List<UploadData> uploads = answer(UploadsReceivedEvent.class).getUploads();
        assertEquals("fb-1001 Attic at night", uploads.get(0).getOwnerId() + " " + uploads.get(0).getTitle());
    }

    @Test
    public void anExternalSourceIsAddedOnceListedAndItsScriptsListSearchAndReadStreams() {
        String api = "var API = '" + AppHarness.youtube.getBaseUrl() + "';\n"
                + "function get(path) { return JSON.parse(Global.execute({name: 'download', verb: 'GET', url: API + path}).body); }\n"
                + "function videos(path) { return {results: get(path).items.map(function (i) {"
                + " return {id: i.snippet.resourceId ? i.snippet.resourceId.videoId : i.id.videoId, title: i.snippet.title}; })}; }\n";
        ExternalSource source = new ExternalSource("tube", "Tube", null, null, new ExternalSourceExecutionScripts(
                api + "function execute(p) { return videos('youtube/v3/search?part=snippet&type=video&maxResults=' + p.count + '&q=' + encodeURIComponent(p.query)); }",
                api + "function execute(p) { return videos('youtube/v3/playlistItems?part=snippet&playlistId=PLbrvbxNature360TestPlaylist000001&maxResults=' + p.count); }",
                api + "function execute(p) { return {results: get('get_video_info?video_id=' + p.id).streams.map(function (s) {"
                        + " var r = {videoStreamUrl: s.url, quality: s.height}; if (s.audioUrl) r.audioStreamUrl = s.audioUrl; return r; })}; }"));
        post(new AddExternalSourceRequestEvent(1, source, false));
        assertEquals(IResponseEvent.Companion.getSUCCESS(), await(AddExternalSourceResponseEvent.class, e -> true).getStatus());
        post(new AddExternalSourceRequestEvent(2, source, false));
        assertEquals(AddExternalSourceResponseEvent.Companion.getSOURCE_ALREADY_EXISTS(), await(AddExternalSourceResponseEvent.class, e -> true).getStatus());
        post(new ListExternalSourcesRequestEvent(3));
        assertEquals(List.of(source), await(ListExternalSourcesResponseEvent.class, e -> true).getSources());

        post(new ListVideosFromExternalSourceRequestEvent(4, "tube", new PagerData(0, 2)));
        assertEquals(2, await(ListVideosFromExternalSourceResponseEvent.class, e -> true).getVideos().size());
        post(new SearchVideosFromExternalSourceRequestEvent(5, "tube", "cafe", new PagerData(0, 5)));
        assertEquals("catCafe360x", await(SearchVideosFromExternalSourceResponseEvent.class, e -> true).getVideos().get(0).getId());
        post(new GetVideoFromExternalSourceRequestEvent(6, "tube", "catCafe360x"));
        VideoStreamReference muxed = await(GetVideoFromExternalSourceResponseEvent.class, e -> true).getExternalVideoData().getStreamReferences().get(0);
        assertEquals(360, muxed.getQuality());
        assertNull(muxed.getAudioStreamUrl());
    }

    @Test
    public void aTwitterUserSignsInWithThePinAndTweets() throws Exception {
        post(new TwitterRequestEvent(1, TwitterRequestEvent.Companion.getREQUEST_AUTH_URL(), new Stack<>(), null));
        TwitterAuthUrlResponse auth = answer(TwitterAuthUrlResponse.class);
        // The user signs in on the authorize page and types its PIN into the app.
        String page = new String(new URL(auth.getAuthUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String pin = page.replaceAll("(?s).*<code id=\"oauth_pin\">(\\d+)</code>.*", "$1");
        TwitterApiHandler.Companion.setVerifiers(app.activity(), pin, auth.getRequestToken());

        Stack<Integer> next = new Stack<>();
        next.push(TwitterRequestEvent.Companion.getREQUEST_TWITTER_POST());
        Bundle status = new Bundle();
        status.putString(TwitterRequestEvent.Companion.getSTATUS(), "Watching the cellar in 360 *again*");
        post(new TwitterRequestEvent(2, TwitterRequestEvent.Companion.getREQUEST_TWITTER_ACCESS_TOKEN(), next, status));
        assertEquals(TwitterRequestEvent.Companion.getREQUEST_TWITTER_POST(), answer(TwitterResponse.class).getRequestMean());
        assertEquals("Watching the cellar in 360 *again*", AppHarness.twitter.tweets().get(0).getAsJsonObject().get("text").getAsString());
    }

    private List<UserDeckModel> myDecks() {
        post(new MyDecksRequestEvent(8));
        return answer(SocialUserDecksResultEvent.class).getDecks();
    }

    private AuthenticatedEvent signIn() {
        post(new SocialAuthRequestEvent());
        // The bus keeps the sticky event before it serves anyone, and serves this test's catch-all subscriber after the handlers.
        return await(AuthenticatedEvent.class, e -> e.getStatus() == 1);
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /** The final answer (status other than 0, "loading") of that type. */
    private <T extends SocialBaseEvent> T answer(Class<T> type) {
        T event = await(type, e -> e.getStatus() != 0);
        assertEquals(1, event.getStatus());
        return event;
    }

    /** Runs the app until an event of that type matches; it is taken off the list. */
    private <T> T await(Class<T> type, Predicate<T> test) {
        Object[] found = new Object[1];
        app.runUntil(() -> {
            for (Object event : answers.events) {
                if (type.isInstance(event) && test.test(type.cast(event))) {
                    answers.events.remove(event);
                    found[0] = event;
                    return true;
                }
            }
            return false;
        }, 10000);
        if (found[0] == null) fail("no answer " + type.getSimpleName());
        return type.cast(found[0]);
    }
}
