package com.bravebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.keyboard.UserInputControl;
import com.bravebex.common.events.CandidatesListEvent;
import com.bravebex.common.events.CandidatesRequestEvent;
import com.bravebex.common.fragments.SpeechRecognitionFragment;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.scenes.SimpleInputScene;
import com.bravebex.common.services.UserInputService;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.BaseMainActivity;
import in.bravebex.FakeTrackerImplementation;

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

/**
 * The VR text input: a search input scene with its UserInputControl (keyboard and voice), served by
 * UserInputService, in a VR host that registers the keyboard and shell sprites and starts the
 * service as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInputTest {
    public static class SearchInputScene extends SimpleInputScene {
        final List<String> finished = new ArrayList<>();

        public SearchInputScene(BaseMainActivity host) {
            super(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        }

        @Override
        public void onInputFinished(String result) {
            finished.add(result);
        }
    }

    public static class Host extends BaseMainActivity {
        SearchInputScene scene;

        public Host() {
            super(new FakeTrackerImplementation());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            startService(new Intent(getApplicationContext(), UserInputService.class));
            getResourcesManager().addSpriteBucket("shell.json", in.bravebex.launcher.R.drawable.shell);
            getResourcesManager().addSpriteBucket("keyboard.json", in.bravebex.media.R.drawable.keyboard);
            scene = new SearchInputScene(this);
            getSceneManager().show(scene);
        }
    }

    public static class Events {
        final List<Object> events = new ArrayList<>();

        public synchronized void onEvent(CandidatesRequestEvent event) {
            events.add(event);
        }

        public synchronized void onEvent(CandidatesListEvent event) {
            events.add(event);
        }
    }

    private final Events events = new Events();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private static <T> T only(AppHarness app, Class<T> type) {
        for (Control control : AppHarness.controls(app.activeScene())) {
            if (type.isInstance(control)) {
                return type.cast(control);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String inputText(AppHarness app) {
        return ((TextboxControl) AppHarness.field(app.activeScene(), "inputTextbox")).getText();
    }

    /** Clicks the key with that name on the visible keyboard layout, as the gaze click does. */
    private static void type(AppHarness app, String key) {
        for (Control control : AppHarness.controls(app.activeScene())) {
            if (control instanceof KeyboardLayoutFragment && control.isVisible()) {
                KeyItem[] items = (KeyItem[]) AppHarness.field(control, "mItems");
                Control[] keys = (Control[]) AppHarness.field(control, "controls");
                for (int i = 0; i < items.length; i++) {
                    if (items[i].key.equals(key)) {
                        ((KeyboardLayoutFragment) control).click(keys[i]);
                        app.runFor(50);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no key " + key);
    }

    @Test
    public void typingCatAsksTheEnglishHandlerAndFinishingSearchesForCat() {
        EventBus.getDefault().register(events);
        AppHarness app = new AppHarness(Host.class);
        SearchInputScene scene = ((Host) app.activity()).scene;

        type(app, "c");
        type(app, "a");
        type(app, "t");
        assertEquals("cat", inputText(app));
        assertTrue(app.runUntil(() -> {
            synchronized (events) {
                return events.events.size() >= 2
                        && events.events.get(events.events.size() - 1) instanceof CandidatesListEvent;
            }
        }, 5000));
        CandidatesRequestEvent last = null;
        for (Object event : events.events) {
            if (event instanceof CandidatesRequestEvent) {
                last = (CandidatesRequestEvent) event;
            }
        }
        assertNotNull(last);
        assertEquals(0, last.language);
        assertEquals("cat", last.history);
        // The English handler offers no words, so the reply is an empty list.
        assertTrue(((CandidatesListEvent) events.events.get(events.events.size() - 1)).candidates.isEmpty());

        type(app, "enter");
        assertEquals(Arrays.asList("cat"), scene.finished);
    }

    private AppHarness startWithVoice() {
        // The host's recognition service, which the shadow SpeechRecognizer stands for.
        ComponentName recognizer = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(recognizer);
        packageManager.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHarness app = new AppHarness(Host.class);
        only(app, SpeechRecognitionFragment.class).startSpeech();
        app.runFor(50);
        return app;
    }

    @Test
    public void aRecognizedPhraseFillsTheInput() {
        AppHarness app = startWithVoice();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent()
                .getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("cat videos", "cat video")));
        shadowOf(recognizer).triggerOnResults(results);
        app.runFor(50);

        assertEquals("cat videos", inputText(app));
        only(app, UserInputControl.class).completeInput();
        assertEquals(Arrays.asList("cat videos"), ((Host) app.activity()).scene.finished);
    }

    @Test
    public void nothingHeardLeavesAnEmptyInput() {
        AppHarness app = startWithVoice();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        app.runFor(50);

        assertEquals("", inputText(app));
        only(app, UserInputControl.class).completeInput();
        assertEquals(Arrays.asList(""), ((Host) app.activity()).scene.finished);
    }
}
