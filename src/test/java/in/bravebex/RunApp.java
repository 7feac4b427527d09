package in.bravebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.bravebex.common.framework.SceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The start line: mvn -B test -Dtest=RunApp -Dactivity=<activity class> [-Dclicks=<view id>,...]
 * [-Dpermissions=<permission>,...]. A click that names no view clicks the VR control that shows
 * that text; -Dstorage=<dir> makes that folder the device's external storage, readable.
 * Starts the activity with the servers up, lets the app run and prints what the screen shows (a
 * phone screen's view tree and a PNG of its window, or the VR scenes); then clicks each named view
 * (in the screen or its dialog) in turn, printing the screen after each, and follows the activity
 * that the app starts (an activity that finishes returns to the one that opened it, with its
 * result). Facebook's login dialog signs in as -DfacebookUser (default Ada Lovelace; empty: the
 * user cancels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private int screens = 0;

    @Test
    public void run() throws Exception {
        AppHarness.installShareTarget();
        String user = System.getProperty("facebookUser");
        if (user != null) {
            AppHarness.facebookUser = user.isEmpty() ? null : user;
        }
        // -Dpermissions=<name>,...: granted before the start, as the onboarding's permission step would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Arrays.stream(System.getProperty("permissions", "").split(",")).filter(p -> !p.isEmpty()).toArray(String[]::new));
        if (System.getProperty("storage") != null) {
            AppHarness.useStorage(new File(System.getProperty("storage")));
        }
        AppHarness app = start(System.getProperty("activity", ""));
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            View view = find(app.activity(), id);
            if (view == null && app.activity() instanceof SceneActivity) {
                // A VR control builds its view when first drawn in view.
                AppHarness shown = app;
                shown.runUntil(() -> shown.control(id) != null, 5000);
            }
            boolean vr = view == null && app.activity() instanceof SceneActivity && app.clickText(id);
            System.out.println(">> click " + id + (view == null && !vr ? " (not on this screen)" : ""));
            if (view != null) {
                view.performClick();
            }
            app.runUntil(() -> false, 1000);
            app = follow(app);
        }
    }

    /**
     * The activity that this one started, the one it returns to as it finishes, or this one
     * printed again.
     */
    private AppHarness follow(AppHarness app) throws Exception {
        Intent started = shadowOf(app.activity()).peekNextStartedActivity();
        Intent shared = started == null ? null : started.getParcelableExtra(Intent.EXTRA_INTENT);
        if (shared != null) {
            shadowOf(app.activity()).getNextStartedActivity();
            System.out.println(">> shares " + shared.getStringExtra(Intent.EXTRA_TEXT));
        }
        AppHarness next = app.openStarted();
        if (next != null) {
            return settle(next);
        }
        return app.activity().isFinishing() && app.hasCaller() ? settle(app.back()) : show(app);
    }

    @SuppressWarnings("unchecked")
    private AppHarness start(String name) throws Exception {
        return settle(new AppHarness((Class<? extends Activity>) Class.forName(name)));
    }

    private AppHarness settle(AppHarness app) throws Exception {
        app.runUntil(() -> false, Long.getLong("runMillis", 3000));
        System.out.println("== " + app.activity().getClass().getName());
        return follow(app);
    }

    private AppHarness show(AppHarness app) throws Exception {
        if (app.activity() instanceof SceneActivity) {
            System.out.println(app.describe());
        } else {
            System.out.println(ScreenPrinter.describe(app.activity()));
            File png = new File("target/screen-" + (++screens) + "-" + app.activity().getClass().getSimpleName() + ".png");
            System.out.println("PNG " + ScreenPrinter.savePng(app.activity(), png));
        }
        return app;
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() && id != 0 ? dialog.findViewById(id) : null;
        return view != null || id == 0 ? view : activity.findViewById(id);
    }
}
