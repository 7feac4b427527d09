package in.bravebex;

import android.os.Bundle;

import com.bravebex.common.logging.IActionTracker;
import com.bravebex.common.utils.HLog;

/**
 * Action tracker that sends nothing anywhere: each action is written to the log with its
 * parameters.
 */
public class FakeTrackerImplementation implements IActionTracker {
    private static final String TAG = FakeTrackerImplementation.class.getSimpleName();

    @Override
    public void logAction(String event, Bundle params) {
        if (!HLog.isAvailable())
            return;
        final StringBuilder message = new StringBuilder(String.valueOf(event));
        if (params != null && !params.isEmpty()) {
            message.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first)
                    message.append(", ");
                first = false;
                message.append(key).append('=').append(params.get(key));
            }
            message.append('}');
        }
        HLog.d(TAG, message.toString());
    }
}
