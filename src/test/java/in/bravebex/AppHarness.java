package in.bravebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ControlsGroup;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneActivity;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.TutorialScene;
import com.bravebex.common.specialized.FreezableArrayList;
import com.bravebex.main.BaseApplication;
import com.bravebex.remote.services.data.VimeoRequests;
import com.bravebex.remote.services.data.FacebookRequests;
import com.bravebex.social.services.FacebookSecurityContext;
import com.bravebex.video.service.ServicePluginManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import de.greenrobot.event.EventBus;

import in.bravebex.launcher.ContextExtensionsKt;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.stubs.facebook.FacebookGraph;
import in.bravebex.stubs.plugins.PluginServer;
import in.bravebex.stubs.social.SocialServer;
import in.bravebex.stubs.twitter.TwitterServer;
import in.bravebex.stubs.youku.YoukuServer;
import in.bravebex.stubs.vimeo.VimeoServer;
import in.bravebex.stubs.youtube.YoutubeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for a start: launches an activity by class, creates and starts each
 * service the app asks for, runs the main looper (frames and bus events) and prints what the
 * screen shows. The server replacements run for the whole test JVM, and the app's settings point
 * at them.
 */
public class AppHarness {
    public static final YoutubeServer youtube = startYoutube();
    public static final SocialServer social = startSocial();
    public static final FacebookGraph facebook = startFacebook();
    public static final VimeoServer vimeo = startVimeo();
    public static final PluginServer plugins = startPlugins();
    /**
     * Facebook's login dialog, which the harness plays: it signs in as this user (null: the user
     * cancels), or answers once with this error.
     */
    public static String facebookUser = "Ada Lovelace";
    public static String facebookError;
    public static final TwitterServer twitter = startTwitter();
    public static final YoukuServer youku = startYouku();

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final ActivityController<? extends Activity> controller;
    /** The activity that opened this one (and that it returns to), and the request code of a start for a result. */
    private AppHarness caller;
    private int requestCode = -1;

    private static YoutubeServer startYoutube() {
        try {
            YoutubeServer server = YoutubeServer.start();
            System.setProperty("bravebex.youtubeApiUrl", server.getBaseUrl());
            System.setProperty("bravebex.youtubePageUrl", server.getVideoPageUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SocialServer startSocial() {
        try {
            SocialServer server = new SocialServer();
            server.start();
            System.setProperty("bravebex.rootUrl", server.getBaseUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static FacebookGraph startFacebook() {
        try {
            FacebookGraph server = new FacebookGraph();
            server.start();
            System.setProperty(FacebookSecurityContext.GRAPH_URL_PROPERTY, server.getBaseUrl());
            System.setProperty(FacebookRequests.PAGE_URL_PROPERTY, server.getBaseUrl());
            social.setFacebook(server);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Twitter's stand-in, with the app's consumer key and secret set to test values. */
    private static TwitterServer startTwitter() {
        try {
            System.setProperty("bravebex.twitterKey", "test-consumer-key");
            System.setProperty("bravebex.twitterSecret", "test-consumer-secret");
            TwitterServer server = new TwitterServer("test-consumer-key", "test-consumer-secret");
            System.setProperty("bravebex.twitterApiUrl", server.getBaseUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static YoukuServer startYouku() {
        YoukuServer server = YoukuServer.start();
        System.setProperty("bravebex.youkuApiUrl", server.getBaseUrl());
        System.setProperty("bravebex.youkuUtidUrl", server.getUtidUrl());
        System.setProperty("bravebex.youkuUpsUrl", server.getUpsUrl());
        return server;
    }

    /** Vimeo's API and player pages; the backend serves the dynamic stream script for them. */
    private static VimeoServer startVimeo() {
        VimeoServer server = new VimeoServer();
        System.setProperty(VimeoRequests.API_URL_PROPERTY, server.getBaseUrl());
        System.setProperty(VimeoRequests.PLAYER_URL_PROPERTY, server.getBaseUrl());
        System.setProperty(VimeoRequests.CLIENT_ID_PROPERTY, VimeoServer.CLIENT_ID);
        System.setProperty(VimeoRequests.SECRET_PROPERTY, VimeoServer.SECRET);
        social.setScript("vimeo", server.streamScript());
        return server;
    }

    private static PluginServer startPlugins() {
        PluginServer server = PluginServer.start();
        System.setProperty(ServicePluginManager.PLUGINS_URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    /**
     * A fresh default bus, as a new process has: Robolectric keeps static state between tests, so
     * earlier tests' subscribers and sticky events would otherwise answer this one's events.
     */
    public static void freshBus() {
        field(EventBus.class, "defaultInstance", null);
        // The application listens on the fresh bus, as it does on its own process's bus.
        Application app = RuntimeEnvironment.getApplication();
        try {
            Field bus = BaseApplication.class.getDeclaredField("eventBus");
            bus.setAccessible(true);
            ((EventBus) bus.get(app)).unregister(app);
            bus.set(app, EventBus.getDefault());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventBus.getDefault().registerSticky(app);
    }

    /** A messaging app that takes shared text, as a phone has. */
    public static void installShareTarget() {
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Share");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(messages);
        packages.addIntentFilterForActivity(messages, filter);
    }

    /**
     * The user's files: that folder becomes the device's external storage, and reading it is
     * granted, as the onboarding's permission step would.
     */
    public static void useStorage(File folder) {
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public AppHarness(Class<? extends Activity> activityClass) {
        this(activityClass, null);
    }

    private AppHarness(Class<? extends Activity> activityClass, Intent intent) {
        grantInstallTimePermissions();
        // The user holds the head still and clicks by hand: gaze autoclick (a setting of the app's)
        // is off, so a control that the still gaze rests on is not clicked by itself.
        ContextExtensionsKt.setProperty(RuntimeEnvironment.getApplication(), "PREFERENCE_AUTOCLICK", false);
        // The services that onCreate asks for start before the first frame, as they would on a device.
        controller = Robolectric.buildActivity(activityClass, intent).create();
        startRequestedServices();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        runFor(100);
    }

    /** The manifest's normal-protection permissions, read once: neither manifest changes. */
    private static String[] normalPermissions;

    /**
     * Grants the manifest's normal-protection permissions, as a phone does at install; their
     * protection levels come from the framework's own manifest.
     */
    private static void grantInstallTimePermissions() {
        String ns = "http://schemas.android.com/apk/res/android";
        Application app = RuntimeEnvironment.getApplication();
        if (normalPermissions == null) try {
            List<String> requested = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            List<String> normal = new ArrayList<>();
            XmlResourceParser framework = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
            for (int event = framework.next(); event != XmlPullParser.END_DOCUMENT; event = framework.next()) {
                if (event == XmlPullParser.START_TAG && framework.getName().equals("permission")
                        && requested.contains(framework.getAttributeValue(ns, "name"))
                        && (framework.getAttributeIntValue(ns, "protectionLevel", 0) & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    normal.add(framework.getAttributeValue(ns, "name"));
                }
            }
            normalPermissions = normal.toArray(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(normalPermissions);
    }

    public Activity activity() {
        return controller.get();
    }

    public SceneManager sceneManager() {
        return ((SceneActivity) activity()).getSceneManager();
    }

    /** The running service of that class, once the app has asked for it. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type).get());
    }

    /**
     * Opens the activity that the app started last, as the host does: over this one, which pauses
     * (unless it is finishing: then the new one takes its place). Null when none was started.
     */
    @SuppressWarnings("unchecked")
    public AppHarness openStarted() throws ClassNotFoundException {
        ShadowActivity.IntentForResult next = shadowOf(activity()).peekNextStartedActivityForResult();
        if (next == null || next.intent.getComponent() == null) {
            return null;
        }
        shadowOf(activity()).getNextStartedActivityForResult();
        shadowOf(activity()).getNextStartedActivity();
        boolean replaced = activity().isFinishing();
        if (!replaced) {
            controller.pause();
        }
        AppHarness opened = new AppHarness((Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName()), next.intent);
        opened.caller = replaced ? caller : this;
        opened.requestCode = replaced ? -1 : next.requestCode;
        return opened;
    }

    /** Back from this activity, finished, to the one that opened it: that one gets the result it asked for, and resumes. */
    public AppHarness back() {
        if (requestCode >= 0) {
            shadowOf(caller.activity()).receiveResult(controller.getIntent(), shadowOf(activity()).getResultCode(), shadowOf(activity()).getResultIntent());
        }
        caller.controller.resume();
        caller.runFor(100);
        return caller;
    }

    public boolean hasCaller() {
        return caller != null;
    }

    /**
     * Plays Facebook's login dialog (its app or web page, and its server) when the SDK starts its
     * FacebookActivity for a result: it answers as the dialog does, with an access token that
     * the Facebook replacement grants to {@link #facebookUser} for the permissions asked for
     * (RESULT_OK), with {@link #facebookError}, or cancelled.
     */
    private void answerFacebookLogin() {
        ShadowActivity.IntentForResult started = shadowOf(activity()).peekNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null
                || !FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            return;
        }
        shadowOf(activity()).getNextStartedActivityForResult();
        shadowOf(activity()).getNextStartedActivity();
        Intent data = null;
        if (facebookUser != null || facebookError != null) {
            try {
                Bundle extras = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
                Object request = extras.getParcelable("request");
                Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
                Object answer;
                if (facebookError != null) {
                    answer = sdkMethod(result, "createErrorResult", request.getClass(), String.class, String.class)
                            .invoke(null, request, facebookError, null);
                    facebookError = null;
                } else {
                    @SuppressWarnings("unchecked")
                    Set<String> permissions = (Set<String>) sdkMethod(request.getClass(), "getPermissions").invoke(request);
                    String token = facebook.login(facebookUser, permissions);
                    AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebook.me(token).get("id").getAsString(),
                            permissions, null, AccessTokenSource.WEB_VIEW, null, null, null);
                    answer = sdkMethod(result, "createTokenResult", request.getClass(), AccessToken.class).invoke(null, request, accessToken);
                }
                data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) answer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(activity()).receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** A package-private method of the SDK's login client. */
    private static Method sdkMethod(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /** Creates and starts the services that the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for that much of its clock, starting services as they are asked for. */
    public void runFor(long millis) {
        for (long done = 0; done < millis; done += 16) {
            startRequestedServices();
            answerFacebookLogin();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs the app until the condition holds (background work runs on the wall clock); false on time-out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            runFor(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public List<Scene> scenes() {
        FreezableArrayList<?> stack = (FreezableArrayList<?>) field(sceneManager(), "scenes");
        List<Scene> result = new ArrayList<>();
        for (int i = 0; i < stack.size(); i++) {
            result.add((Scene) stack.get(i));
        }
        return result;
    }

    public Scene activeScene() {
        return sceneManager().getActiveScene();
    }

    /** The dialogue that the scene shows, or null. */
    public static Scene dialogue(Scene scene) {
        return scene.hasCurrentDialogue() ? scene.getCurrentDialogue().getScene() : null;
    }

    /** Clicks the button with that title in the scene's actions menu, as the gaze click does. */
    public static void action(AppHarness app, Scene scene, String title) {
        for (Control control : controls(field(scene, "actionsMenu"))) {
            if (title.equals(textOf(control))) {
                control.click();
                app.runFor(50);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Clicks the key with that name on the scene's visible keyboard layout, as the gaze click does. */
    public static void type(AppHarness app, Scene scene, String key) {
        for (Control control : controls(scene)) {
            if (control instanceof KeyboardLayoutFragment && control.isVisible()) {
                KeyItem[] items = (KeyItem[]) field(control, "mItems");
                Control[] keys = (Control[]) field(control, "controls");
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

    /** Types the text key by key on the scene's visible keyboard layout, then enter. */
    public static void typeLine(AppHarness app, Scene scene, String text) {
        for (String key : text.split("")) {
            type(app, scene, key);
        }
        type(app, scene, "enter");
    }

    /** Reads the tutorial that the scene shows as its dialogue to its end. */
    public static TutorialScene readTutorial(AppHarness app, Scene scene) {
        TutorialScene tutorial = (TutorialScene) dialogue(scene);
        while (dialogue(scene) == tutorial) {
            action(app, tutorial, tutorial.isLastPage() ? "Finish" : "Next");
            app.runFor(500);
        }
        return tutorial;
    }

    /** Whether the app's latest sign-in state is "signed in". */
    public static boolean signedIn() {
        AuthenticatedEvent auth = EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class);
        return auth != null && auth.getStatus() == 1;
    }

    /** A VR control by the text it shows, in the active scene's dialogue first, then in the active scene. */
    public Control control(String text) {
        Scene scene = activeScene();
        List<Control> candidates = new ArrayList<>();
        if (scene != null && scene.hasCurrentDialogue()) {
            candidates.addAll(controls(dialogue(scene)));
        }
        candidates.addAll(scene == null ? new ArrayList<>() : controls(scene));
        for (Control control : candidates) {
            if (text.equals(textOf(control))) {
                return control;
            }
        }
        return null;
    }

    /** Clicks the active scene's controls that show that text, runs a few frames and gives the then active scene. */
    public Scene click(String text) {
        return click(activeScene(), text);
    }

    /** Clicks the group's controls that show that text, runs a few frames and gives the then active scene. */
    public Scene click(Object group, String text) {
        for (Control control : controls(group)) {
            if (text.equals(textOf(control))) {
                control.click();
            }
        }
        runFor(50);
        return activeScene();
    }

    /**
     * Clicks the shown clickable control, in the active scene or the dialogue it shows, that shows
     * the text (itself or a control in it, the innermost such control), as a gaze click does;
     * false when none shows it.
     */
    public boolean clickText(String text) {
        Scene scene = activeScene();
        Scene dialogue = dialogue(scene);
        Scene shown = dialogue == null ? scene : dialogue;
        List<Control> candidates = new ArrayList<>();
        collect(shown, candidates, true);
        collect(field(shown, "actionsMenu"), candidates, true);
        Control found = null;
        for (Control control : candidates) {
            if (control.isClickable() && (labels(control).contains(text) || controls(control).stream().anyMatch(inner -> labels(inner).contains(text)))) {
                if (found != null && !controls(found).contains(control)) {
                    break;
                }
                found = control;
            }
        }
        if (found != null) {
            scene.onClick(found);
        }
        return found != null;
    }

    /** Every control under the group, depth first, layouts' children included. */
    public static List<Control> controls(Object group) {
        List<Control> result = new ArrayList<>();
        collect(group, result, false);
        return result;
    }

    /** The texts that the group's controls show, in drawing order. */
    public static List<String> texts(Object group) {
        List<String> result = new ArrayList<>();
        for (Control control : controls(group)) {
            String text = textOf(control);
            if (text != null && !text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }

    /** The shown scenes, the active one marked, each with its controls, their texts and state. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Scene scene : scenes()) {
            out.append(scene == activeScene() ? "* " : "  ").append(scene.getClass().getName()).append('\n');
            describe(scene, out, "    ");
            describe(field(scene, "actionsMenu"), out, "    ");
            Scene dialogue = dialogue(scene);
            if (dialogue != null) {
                out.append("    dialogue ").append(dialogue.getClass().getName()).append('\n');
                describe(dialogue, out, "      ");
                describe(field(dialogue, "actionsMenu"), out, "      ");
            }
        }
        return out.toString();
    }

    private static void describe(Object group, StringBuilder out, String indent) {
        for (Control control : children(group)) {
            out.append(indent).append(control.getClass().getSimpleName());
            String text = textOf(control);
            if (text != null && !text.isEmpty()) {
                out.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            out.append(control.isVisible() ? "" : " [hidden]").append(control.isFocused() ? " [focused]" : "").append('\n');
            describe(control, out, indent + "  ");
        }
    }

    private static void collect(Object group, List<Control> result, boolean shownOnly) {
        for (Control control : children(group)) {
            if (!shownOnly || control.isVisible()) {
                result.add(control);
                collect(control, result, shownOnly);
            }
        }
    }

    private static List<Control> children(Object group) {
        List<Control> result = new ArrayList<>();
        Object inner = group == null || group instanceof ControlsGroup ? group : field(group, "controlsGroup");
        if (inner instanceof ControlsGroup) {
            ControlsGroup controlsGroup = (ControlsGroup) inner;
            for (int i = 0; i < controlsGroup.getChildrenCount(); i++) {
                result.add(controlsGroup.getControl(i));
            }
        }
        return result;
    }

    /** What a control shows as text: its label, or the texts of the Android view it renders. */
    public static String textOf(Control control) {
        return String.join(" ", labels(control));
    }

    private static List<String> labels(Control control) {
        try {
            Method getText = control.getClass().getMethod("getText");
            Object text = getText.invoke(control);
            return text == null ? List.of() : List.of(text.toString());
        } catch (NoSuchMethodException e) {
            try {
                Object view = control.getClass().getMethod("getView").invoke(control);
                return view instanceof View ? viewTexts((View) view) : List.of();
            } catch (ReflectiveOperationException ignored) {
                return List.of();
            }
        } catch (ReflectiveOperationException e) {
            return List.of();
        }
    }

    private static List<String> viewTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(viewTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void field(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
