package in.bravebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.ControlsGroup;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneActivity;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.specialized.FreezableArrayList;

import de.greenrobot.event.EventBus;

import in.bravebex.stubs.social.SocialServer;
import in.bravebex.stubs.youku.YoukuServer;
import in.bravebex.stubs.youtube.YoutubeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    public static final YoukuServer youku = startYouku();

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final ActivityController<? extends Activity> controller;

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

    private static YoukuServer startYouku() {
        YoukuServer server = YoukuServer.start();
        System.setProperty("bravebex.youkuApiUrl", server.getBaseUrl());
        System.setProperty("bravebex.youkuUtidUrl", server.getUtidUrl());
        System.setProperty("bravebex.youkuUpsUrl", server.getUpsUrl());
        return server;
    }

    /**
     * A fresh default bus, as a new process has: Robolectric keeps static state between tests, so
     * earlier tests' subscribers and sticky events would otherwise answer this one's events.
     */
    public static void freshBus() {
        field(EventBus.class, "defaultInstance", null);
    }

    public AppHarness(Class<? extends Activity> activityClass) {
        // The services that onCreate asks for start before the first frame, as they would on a device.
        controller = Robolectric.buildActivity(activityClass).create();
        startRequestedServices();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        runFor(100);
    }

    public Activity activity() {
        return controller.get();
    }

    public SceneManager sceneManager() {
        return ((SceneActivity) activity()).getSceneManager();
    }

    /** Creates and starts the services that the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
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

    /** Clicks the active scene's controls that show that text, runs a few frames and gives the then active scene. */
    public Scene click(String text) {
        for (Control control : controls(activeScene())) {
            if (text.equals(textOf(control))) {
                control.click();
            }
        }
        runFor(50);
        return activeScene();
    }

    /** Every control under the group, depth first, layouts' children included. */
    public static List<Control> controls(Object group) {
        List<Control> result = new ArrayList<>();
        collect(group, result);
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

    private static void collect(Object group, List<Control> result) {
        for (Control control : children(group)) {
            result.add(control);
            collect(control, result);
        }
    }

    private static List<Control> children(Object group) {
        List<Control> result = new ArrayList<>();
        Object inner = group instanceof ControlsGroup ? group : field(group, "controlsGroup");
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
        try {
            Method getText = control.getClass().getMethod("getText");
            Object text = getText.invoke(control);
            return text == null ? null : text.toString();
        } catch (NoSuchMethodException e) {
            try {
                Object view = control.getClass().getMethod("getView").invoke(control);
                return view instanceof View ? String.join(" ", viewTexts((View) view)) : null;
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        } catch (ReflectiveOperationException e) {
            return null;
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
