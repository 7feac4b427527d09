package com.bravebex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravebex.browser.controls.ChromiumControl;
import com.bravebex.browser.fragments.BrowserHeaderFragment;
import com.bravebex.browser.scenes.BrowserTutorialScene;
import com.bravebex.browser.scenes.ChromiumScene;
import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneActivity;

import in.bravebex.AppHarness;
import in.bravebex.launcher.ChromiumArticleViewerMainActivity;
import in.bravebex.launcher.ChromiumMainActivity;

import org.chromium.content_shell.ShellManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The VR web browser on the Chromium content shell, hosted by its start activity. */
@RunWith(RobolectricTestRunner.class)
public class ChromiumBrowserTest {
    private static <T> T control(Scene scene, Class<T> type) {
        return AppHarness.controls(scene).stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    private static String header(Scene scene) {
        return AppHarness.textOf((Control) AppHarness.field(control(scene, BrowserHeaderFragment.class), "titleControl"));
    }

    private static void headerButton(AppHarness app, Scene scene, String name) {
        ((Control) AppHarness.field(control(scene, BrowserHeaderFragment.class), name)).click();
        app.runFor(100);
    }

    @Test
    public void searchThenBackOnTheShell() {
        AppHarness.freshBus();
        AppHarness app = new AppHarness(ChromiumMainActivity.class);
        app.runFor(500);
        ChromiumScene browser = (ChromiumScene) app.activeScene();
        assertEquals("http://bravebex.com", header(browser));
        assertEquals(List.of("Search", "Tutorial", "Scene", "Mobile site"), BrowserTest.actions(browser));

        // The host put the shell manager beneath the GvrView at the page's size, and its render
        // view draws into the scene's texture.
        ShellManager manager = (ShellManager) ((SceneActivity) app.activity()).getLayout().getChildAt(0);
        assertEquals(1024, manager.getLayoutParams().width);
        ChromiumControl page = control(browser, ChromiumControl.class);
        assertNotNull(page.getSurfaceTexture());
        assertSame(page.getSurfaceTexture(), AppHarness.field(manager.getContentViewRenderView(), "surfaceTexture"));

        headerButton(app, browser, "searchButton");
        assertTrue(AppHarness.readTutorial(app, browser) instanceof BrowserTutorialScene);
        Scene input = AppHarness.dialogue(browser);
        for (String key : new String[] {"clear", "c", "a", "t", "enter"}) {
            AppHarness.type(app, input, key);
        }
        app.runFor(500);
        assertEquals("http://www.google.com/search?q=cat", header(browser));

        headerButton(app, browser, "backButtonControl");
        assertEquals("http://bravebex.com", header(browser));

        // An empty input loads nothing.
        headerButton(app, browser, "searchButton");
        AppHarness.type(app, AppHarness.dialogue(browser), "clear");
        AppHarness.type(app, AppHarness.dialogue(browser), "enter");
        app.runFor(500);
        assertEquals("http://bravebex.com", header(browser));

        // Closing the browser has the host remove and destroy the shell manager.
        app.sceneManager().dismissScene(browser);
        app.runFor(500);
        assertEquals(-1, ((SceneActivity) app.activity()).getLayout().indexOfChild(manager));
        assertNull(manager.getContentViewRenderView());
    }

    @Test
    public void articleViewerShowsItsArticleWithABookmarkButton() {
        AppHarness.freshBus();
        AppHarness app = new AppHarness(ChromiumArticleViewerMainActivity.class);
        app.runFor(500);
        assertEquals("http://articles.example/virtual-reality", header(app.activeScene()));
        assertEquals(List.of("Search", "Tutorial", "Scene", "Mobile site"), BrowserTest.actions(app.activeScene()));
        Control bookmark = (Control) AppHarness.field(control(app.activeScene(), BrowserHeaderFragment.class), "bookmarkButtonControl");
        assertTrue(bookmark.isVisible());
    }
}
