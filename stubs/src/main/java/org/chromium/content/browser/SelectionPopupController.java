// Stand-in for Chromium's content layer (org.chromium.content.browser.SelectionPopupController):
// the text selection popup. With no page engine nothing is ever selected, so no popup shows.
package org.chromium.content.browser;

import android.content.Context;
import android.view.View;

import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.WindowAndroid;

public class SelectionPopupController {
    public SelectionPopupController(Context context, WindowAndroid window, WebContents webContents,
            View view, RenderCoordinates renderCoordinates) {
    }

    /** Whether the selection menu may float over the page. */
    public boolean supportsFloatingActionMode() {
        return true;
    }
}
