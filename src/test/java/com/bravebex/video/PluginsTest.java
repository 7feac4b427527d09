package com.bravebex.video;

import static in.bravebex.AppHarness.field;
import static in.bravebex.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ImageProvider;
import com.bravebex.common.controls.menus.MenuAdapter;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.scenes.SimpleInputScene;
import com.bravebex.video.models.PluginItem;
import com.bravebex.video.scenes.PluginPlayerScene;
import com.bravebex.video.scenes.PluginScene;
import com.bravebex.video.scenes.PluginSearchResultScene;

import in.bravebex.AppHarness;
import in.bravebex.launcher.PluginsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;

import java.util.ArrayList;
import java.util.List;

/** Video plugins in VR: the plugin server replacement's sample plugin, loaded and played. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final List<String> PLUGINS = List.of("VR Sampler", "VR Sampler Categories", "VR Sampler Search");

    @Before
    @After
    public void freshBus() {
        AppHarness.freshBus();
        AppHarness.plugins.setFailing(false);
    }

    /** The grid's tiles, by the title of the item each shows. */
    private static List<Control> tiles(Scene scene) {
        List<Control> tiles = new ArrayList<>();
        Control[] controls = (Control[]) field(field(scene, "gridMenu"), "controls");
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i] != null) {
                tiles.add(controls[i]);
            }
        }
        return tiles;
    }

    private static List<String> titles(Scene scene) {
        List<String> titles = new ArrayList<>();
        for (Control tile : tiles(scene)) {
            titles.add((String) field(((MenuAdapter) scene).getItem((int) tile.getUid()), "title"));
        }
        return titles;
    }

    /** Opens the tile with that title, as the gaze click does, and waits for the next scene with that many tiles. */
    private static Scene open(AppHarness app, String title, Class<? extends Scene> next, int count) {
        Scene scene = app.activeScene();
        tiles(scene).get(titles(scene).indexOf(title)).click();
        assertTrue(app.runUntil(() -> next.isInstance(app.activeScene()) && app.activeScene() != scene
                && (count < 0 || titles(app.activeScene()).size() == count), 10000));
        return app.activeScene();
    }

    /** Starts the plugins; the first open shows the tutorial, read to its end here. */
    private static AppHarness start() {
        AppHarness app = new AppHarness(PluginsActivity.class);
        AppHarness.readTutorial(app, app.activeScene());
        return app;
    }

    private static Scene loaded(AppHarness app) {
        assertTrue(app.runUntil(() -> titles(app.activeScene()).size() == PLUGINS.size(), 10000));
        return app.activeScene();
    }

    @Test
    public void pluginShowsItsVideosAndPlaysOne() {
        AppHarness app = start();
        Scene list = loaded(app);
        assertEquals(PLUGINS, titles(list));
        // A tile draws its plugin's icon with the title; the icon stays for the next bind.
        PluginItem sampler = (PluginItem) ((MenuAdapter) list).getItem(0);
        Control tile = ((MenuAdapter) list).createControl();
        ((MenuAdapter) list).bindControl(tile, 0);
        ((ImageProvider) field(tile, "imageProvider")).getImage();
        assertFalse(sampler.icon.isRecycled());

        Scene videos = open(app, "VR Sampler", PluginSearchResultScene.class, 7);
        assertEquals("Abandoned Asylum 360", titles(videos).get(0));
        Scene player = open(app, "The Cellar", PluginPlayerScene.class, -1);
        assertTrue(texts(player).contains("The Cellar"));
        assertTrue(app.runUntil(() -> field(field(player, "player"), "media") != null, 10000));
        Media media = (Media) field(field(player, "player"), "media");
        assertEquals(AppHarness.youtube.getBaseUrl() + "media/hrCellar360/18.mp4", media.getUri().toString());
    }

    @Test
    public void categoryAndSearchShowWhatThePluginComputed() {
        AppHarness app = start();
        Scene list = loaded(app);
        Scene categories = open(app, "VR Sampler Categories", PluginSearchResultScene.class, 3);
        assertEquals(List.of("Horror", "Cats", "Nature"), titles(categories));
        Scene cats = open(app, "Cats", PluginSearchResultScene.class, 2);
        assertEquals(List.of("Cat Cafe Tour 360", "Cat vs Laser Pointer"), titles(cats));

        AppHarness.action(app, cats, "Back");
        AppHarness.action(app, categories, "Back");
        assertTrue(app.runUntil(() -> app.activeScene() == list, 5000));
        Scene search = open(app, "VR Sampler Search", SimpleInputScene.class, -1);
        AppHarness.typeLine(app, search, "cat vs");
        assertTrue(app.runUntil(() -> app.activeScene() instanceof PluginSearchResultScene
                && titles(app.activeScene()).size() == 1, 10000));
        assertEquals(List.of("Cat vs Laser Pointer"), titles(app.activeScene()));
    }

    @Test
    public void failedServerShowsTouchToUpdateAndATouchLoadsAgain() {
        AppHarness.plugins.setFailing(true);
        AppHarness app = start();
        Scene list = app.activeScene();
        assertTrue(app.runUntil(() -> texts(list).contains("Touch to update"), 10000));
        AppHarness.plugins.setFailing(false);
        app.sceneManager().onClick();
        loaded(app);

        // The plugin's archive fails in turn: its page asks to be touched, and a touch loads the plugin.
        AppHarness.plugins.setFailing(true);
        tiles(list).get(0).click();
        assertTrue(app.runUntil(() -> app.activeScene() instanceof PluginScene
                && texts(app.activeScene()).contains("Touch to update"), 10000));
        AppHarness.plugins.setFailing(false);
        app.sceneManager().onClick();
        assertTrue(app.runUntil(() -> app.activeScene() instanceof PluginSearchResultScene
                && titles(app.activeScene()).size() == 7, 10000));
    }
}
