// Stand-in for Chromium's ui layer (org.chromium.ui.base.EventForwarder): forwards input events
// to the web contents. With no page engine, hover events go to the container view.
package org.chromium.ui.base;

import android.view.MotionEvent;
import android.view.View;

public class EventForwarder {
    private View containerView;

    /** Sets the view that receives the forwarded events (null drops them). */
    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    /** Returns whether the event was handled. */
    public boolean onHoverEvent(MotionEvent event) {
        return containerView != null && containerView.onHoverEvent(event);
    }
}
