package com.bravebex.common;

import static in.bravebex.AppHarness.action;
import static in.bravebex.AppHarness.dialogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.bravebex.common.controls.keyboard.UserInputControl;
import com.bravebex.common.events.CandidatesListEvent;
import com.bravebex.common.fragments.SpeechRecognitionFragment;
import com.bravebex.common.framework.Scene;
import com.bravebex.remote.scenes.RemoteVideoSearchScene;
import com.bravebex.remote.scenes.SearchResultScene;
import com.bravebex.remote.scenes.Youtube360TutorialScene;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The VR home's search: its input scene (keyboard and voice, served by UserInputService) opens a result grid. */
@RunWith(RobolectricTestRunner.class)
public class UserInputTest {
    /** The home's videos are 360, so the app asks the YouTube replacement for "cat 360": three of the five cat videos. */
    private static final List<String> CAT_VIDEOS = Arrays.asList("cat videos", "Cat in the Attic (360 Horror)",
            "Cat Cafe Tour 360", "Street Cats of Istanbul 360");

    public static class Candidates {
        final List<CandidatesListEvent> events = new ArrayList<>();

        public synchronized void onEvent(CandidatesListEvent event) {
            events.add(event);
        }
    }

    private final Candidates candidates = new Candidates();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(candidates);
    }

    /** Starts the VR home and presses its search button; the first open shows the tutorial, read to its end. */
    private static AppHarness openSearch() {
        AppHarness app = new AppHarness(MainActivity.class);
        action(app, app.activeScene(), "Search");
        assertTrue(AppHarness.readTutorial(app, app.activeScene()) instanceof Youtube360TutorialScene);
        return app;
    }

    private static void type(AppHarness app, String key) {
        AppHarness.type(app, app.activeScene(), key);
    }

    private static void assertCatGrid(AppHarness app) {
        assertTrue(app.runUntil(() -> app.activeScene() instanceof SearchResultScene
                && AppHarness.texts(app.activeScene()).containsAll(CAT_VIDEOS), 10000));
    }

    @Test
    public void typedCatWithEnglishCandidatesOpensTheCatVideos() {
        AppHarness app = openSearch();
        Scene search = app.activeScene();
        assertTrue(search instanceof RemoteVideoSearchScene);
        // The finished tutorial is remembered: a second open doesn't show it.
        action(app, search, "Back");
        action(app, app.activeScene(), "Search");
        assertNull(dialogue(app.activeScene()));

        EventBus.getDefault().register(candidates);
        type(app, "c");
        type(app, "a");
        type(app, "t");
        assertTrue(app.runUntil(() -> {
            synchronized (candidates) {
                return !candidates.events.isEmpty();
            }
        }, 5000));
        type(app, "enter");
        assertCatGrid(app);
    }

    @Test
    public void recognizedCatOpensTheCatVideos() {
        // The host's recognition service, which the shadow SpeechRecognizer stands for.
        ComponentName recognizer = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(recognizer);
        packageManager.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHarness app = openSearch();
        AppHarness.controls(app.activeScene()).stream().filter(SpeechRecognitionFragment.class::isInstance)
                .findFirst().map(SpeechRecognitionFragment.class::cast).get().startSpeech();
        app.runFor(50);

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("cat", "cut")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        app.runFor(50);
        AppHarness.controls(app.activeScene()).stream().filter(UserInputControl.class::isInstance)
                .findFirst().map(UserInputControl.class::cast).get().completeInput();
        assertCatGrid(app);
    }

    @Test
    public void finishingAnEmptyInputOpensNothing() {
        AppHarness app = openSearch();
        Scene search = app.activeScene();
        type(app, "enter");
        app.runFor(500);
        // The input did finish (its cursor is hidden), but an empty text opens no result list.
        assertEquals(0, AppHarness.field(AppHarness.field(search, "inputTextbox"), "cursorColor"));
        assertEquals(search, app.activeScene());
        assertEquals(2, app.scenes().size());
        // Typing again shows the cursor again.
        type(app, "c");
        assertEquals(0xffff0000, AppHarness.field(AppHarness.field(search, "inputTextbox"), "cursorColor"));
    }
}
