// Stand-in for the Google VR SDK (a renderer and a device): GvrActivity, the activity that hosts a
// GvrView and passes its own pause, resume and destroy on to it.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
    private GvrView gvrView = null;

    /**
     * Registers the view whose frames follow this activity's lifecycle. The view itself is put on
     * screen by the caller. This host has no VR mode to switch to, so the flag changes nothing.
     */
    public void setGvrView(GvrView gvrView, boolean vrMode) {
        this.gvrView = gvrView;
    }

    /**
     * Called when the Cardboard trigger is pulled. This host has no viewer trigger of its own;
     * subclasses call it for their own trigger sources.
     */
    public void onCardboardTrigger() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gvrView != null) gvrView.onResume();
    }

    @Override
    protected void onPause() {
        if (gvrView != null) gvrView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (gvrView != null) gvrView.shutdown();
        super.onDestroy();
    }
}
