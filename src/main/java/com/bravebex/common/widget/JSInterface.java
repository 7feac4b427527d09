/*
 * Script bridge registered as AndroidBraveBex. When the injected page script reports that an input
 * gained focus or was clicked, onInputFocus posts an input-open result event and then runs the
 * optional callback.
 */
package com.bravebex.common.widget;

import android.webkit.JavascriptInterface;

import com.bravebex.common.events.BrowserResultEvent;
import com.bravebex.common.framework.IEmptyAction;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

public class JSInterface {
    IEmptyAction onInputFocus;
    public JSInterface() {}

    public void setOnFocusCallback(IEmptyAction callback) {
        onInputFocus = callback;
    }

    @JavascriptInterface
    public void onInputFocus() {
        HLog.d("JSInterface", "onInputFocus");
        // A failing post is printed, so the callback still runs.
        try {
            EventBus.getDefault().post(new BrowserResultEvent(BrowserResultEvent.RESULT_INPUT_OPEN));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (onInputFocus != null) {
            onInputFocus.callback();
        }
    }
}
