/*
 * Declares one method that records a named action with its Bundle parameters.
 */
package com.bravebex.common.logging;

import android.os.Bundle;

public interface IActionTracker {
    void logAction(String event, Bundle params);
}
