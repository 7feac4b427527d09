/*
 * Event pairing a View with a tag string, both public and final.
 */
package com.bravebex.common.events;

import android.view.View;

public class ViewResultEvent {
    public final View mView;
    public final String mTag;

    public ViewResultEvent(View view, String tag) {
        this.mView = view;
        this.mTag = tag;
    }
}
