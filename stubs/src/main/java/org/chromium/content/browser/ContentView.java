// Stand-in for Chromium's content layer (org.chromium.content.browser.ContentView): the Android
// view that hosts a page. A plain focusable FrameLayout; no page is drawn into it.
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentView extends FrameLayout {
    public static ContentView createContentView(Context context, ContentViewCore contentViewCore) {
        return new ContentView(context, contentViewCore);
    }

    protected ContentView(Context context, ContentViewCore contentViewCore) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
