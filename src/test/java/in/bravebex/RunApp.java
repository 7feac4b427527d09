package in.bravebex;

import android.app.Activity;

import com.bravebex.common.framework.SceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start line: mvn -B test -Dtest=RunApp -Dactivity=<activity class>. Starts the activity with
 * the servers up, lets the app run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String name = System.getProperty("activity", "");
        AppHarness app = new AppHarness((Class<? extends Activity>) Class.forName(name));
        app.runUntil(() -> false, Long.getLong("runMillis", 3000));
        System.out.println("== " + name);
        if (app.activity() instanceof SceneActivity) {
            System.out.println(app.describe());
        }
    }
}
