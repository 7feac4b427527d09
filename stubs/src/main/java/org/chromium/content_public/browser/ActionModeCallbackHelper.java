// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): the text
// selection action mode helper; only its empty callback is used.
package org.chromium.content_public.browser;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public abstract class ActionModeCallbackHelper {
    /** A callback that shows no action mode and handles nothing. */
    public static final ActionMode.Callback EMPTY_CALLBACK = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };
}
