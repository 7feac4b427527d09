package com.bravebex.common.events;

import android.webkit.JsResult;

public class JSConfirmEvent {
    public final String url;
    public final String message;
    public final JsResult result;

    public JSConfirmEvent(String url, String message, JsResult result) {
        this.url = url;
        this.message = message;
        this.result = result;
    }
}
