package com.bravebex.browser;

import static in.bravebex.AppHarness.action;
import static in.bravebex.AppHarness.dialogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.WebView;

import com.bravebex.browser.fragments.BrowserHeaderFragment;
import com.bravebex.browser.fragments.StreamsFragment;
import com.bravebex.browser.scenes.ArticleViewerScene;
import com.bravebex.browser.scenes.BrowserScene;
import com.bravebex.browser.scenes.BrowserTutorialScene;
import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.AlertDialogueScene;
import com.bravebex.common.framework.Scene;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.VideoPlayerScene;
import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.ArticleViewerMainActivity;
import in.bravebex.launcher.BrowserMainActivity;
import in.bravebex.social.events.SocialAuthRequestEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The VR web browser and article viewer on the host's WebView (its page engine a shadow in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String HOME = "http://browser-home.example";
    private static final String WATCH = "https://www.youtube.com/watch?v=hrAsylum360";

    @Before
    @After
    public void freshBus() {
        AppHarness.freshBus();
    }

    /** The first control of that class under the group that shows that text (any text for null). */
    private static <T extends Control> T find(Object group, Class<T> type, String text) {
        for (Control control : AppHarness.controls(group)) {
            if (type.isInstance(control) && (text == null || text.equals(AppHarness.textOf(control)))) {
                return type.cast(control);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /** The titles of the actions that the scene's action bar binds. */
    static List<String> actions(Scene scene) {
        List<String> titles = new ArrayList<>();
        for (Object item : (List<?>) AppHarness.field(scene, "actions")) {
            titles.add(((ActionsScene.ActionItem) item).getTitle());
        }
        return titles;
    }

    private static WebView webview(Scene scene) {
        return (WebView) AppHarness.field(scene, "webview");
    }

    /** Starts the browser; the first open shows its tutorial, read to its end here. */
    private static AppHarness openBrowser() {
        AppHarness app = new AppHarness(BrowserMainActivity.class);
        assertTrue(AppHarness.readTutorial(app, app.activeScene()) instanceof BrowserTutorialScene);
        return app;
    }

    /** Opens the search input and presses those keys on its VR keyboard. */
    private static void search(AppHarness app, Scene browser, String... keys) {
        action(app, browser, "Search");
        for (String key : keys) {
            AppHarness.type(app, dialogue(browser), key);
        }
        app.runFor(500);
    }

    @Test
    public void startShowsTheHomePageAndSearchesTheTypedWords() {
        AppHarness app = openBrowser();
        Scene browser = app.activeScene();
        assertTrue(AppHarness.texts(browser).contains(HOME));
        assertEquals(List.of("Search", "Tutorial", "Scene", "Desktop site"), actions(browser));

        search(app, browser, "clear", "enter");
        assertEquals(HOME, webview(browser).getUrl());
        search(app, browser, "clear", "c", "switchSymbols", "+", "+", " ", "&", "enter");
        assertTrue(AppHarness.texts(browser).contains("http://www.google.com/search?q=c%2B%2B%20%26"));
    }

    @Test
    public void chosenSkyboxStaysAfterTheNextScene() {
        AppHarness app = openBrowser();
        Scene browser = app.activeScene();
        action(app, browser, "Scene");
        Scene chooser = dialogue(browser);
        app.runFor(500);
        find(chooser, Control.class, "Theater").click();
        action(app, chooser, "Back");
        // The search input re-applies the current skybox as it starts.
        action(app, browser, "Search");
        app.runFor(500);
        assertEquals("Theater", app.sceneManager().getSkybox().getTitle());
    }

    @Test
    public void youtubeWatchPageIsListedAsAStreamThatPlaysInTheVrPlayer() {
        AppHarness app = openBrowser();
        BrowserScene browser = (BrowserScene) app.activeScene();
        WebView webview = webview(browser);
        StreamsFragment streams = find(browser, StreamsFragment.class, null);
        // A followed link is loaded by the scene alone, and a page that isn't YouTube lists no stream.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, HOME + "/news"));
        app.runFor(100);
        assertEquals(HOME + "/news", webview.getUrl());
        assertEquals(Collections.emptyList(), AppHarness.texts(streams));

        browser.loadUrl(WATCH);
        app.runFor(100);
        assertEquals(List.of(WATCH), AppHarness.texts(streams));
        find(streams, Control.class, WATCH).click();
        app.runFor(50);
        VideoPlayerScene player = (VideoPlayerScene) app.activeScene();
        assertEquals("youtube:hrAsylum360", player.getVideoDescription().getSchemeId());
        ExoPlayerControl exo = (ExoPlayerControl) AppHarness.field(player, "playerControl");
        assertTrue(app.runUntil(() -> exo.getPosition() > 0, 10000));
    }

    @Test
    public void pageConfirmShowsADialogueWhoseAnswerReleasesThePage() {
        AppHarness app = openBrowser();
        Scene browser = app.activeScene();
        WebView webview = webview(browser);
        Boolean[] answer = new Boolean[1];
        JsResult result = new JsResult(r -> answer[0] = r.getResult());
        assertTrue(shadowOf(webview).getWebChromeClient().onJsConfirm(webview, HOME, "Leave this page?", result));
        app.runFor(50);
        Scene alert = dialogue(browser);
        assertTrue(alert instanceof AlertDialogueScene);
        action(app, alert, "OK");
        // The answer reaches the page once the dialogue's hide animation has closed it.
        assertTrue(app.runUntil(() -> answer[0] != null, 5000));
        assertEquals(Boolean.TRUE, answer[0]);
    }

    private static long bookmarks(String resource) {
        long n = 0;
        for (JsonElement e : AppHarness.social.snapshot().getAsJsonArray("bookmarks")) {
            n += resource.equals(e.getAsJsonObject().get("resource").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void articleStartLoadsTheArticleAndItsBookmarkButtonAddsThenRemovesIt() {
        AppHarness app = new AppHarness(ArticleViewerMainActivity.class);
        ArticleViewerScene viewer = (ArticleViewerScene) app.activeScene();
        String article = viewer.getArticle().getSchemeId();
        assertEquals(List.of("Search", "Tutorial", "Scene", "Desktop site"), actions(viewer));
        assertEquals(viewer.getArticle().getUrl(), webview(viewer).getUrl());
        EventBus.getDefault().post(new SocialAuthRequestEvent());
        // Signed in once the viewer has its first bookmark answer: the sticky event is set before
        // the service and the viewer have heard of it.
        assertTrue(app.runUntil(() -> AppHarness.signedIn()
                && Boolean.FALSE.equals(AppHarness.field(viewer, "bookmarkActive")), 10000));
        BrowserHeaderFragment header = find(viewer, BrowserHeaderFragment.class, null);
        Control bookmark = (Control) AppHarness.field(header, "bookmarkButtonControl");
        assertTrue(bookmark.isVisible());

        bookmark.click();
        assertTrue(app.runUntil(() -> bookmarks(article) == 1 && header.isBookmarkActive(), 10000));
        bookmark.click();
        assertTrue(app.runUntil(() -> bookmarks(article) == 0 && !header.isBookmarkActive(), 10000));
    }
}
