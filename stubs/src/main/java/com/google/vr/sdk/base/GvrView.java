// Stand-in for the Google VR SDK (a renderer and a device): GvrView. While it is attached to a
// window and not paused, it drives its StereoRenderer on the main looper: onSurfaceCreated and
// onSurfaceChanged, then every ~16 ms onNewFrame, onDrawEye for each eye and onFinishFrame. The
// head pose is always the identity; the viewer is a plain Cardboard one.
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends View {
    private static final long FRAME_INTERVAL_MS = 16;
    /** Metres; the usual adult value. */
    private static final float INTERPUPILLARY_DISTANCE = 0.064f;
    /** There is no EGL here; the renderer gets this config in onSurfaceCreated. */
    private static final EGLConfig EGL_CONFIG = new EGLConfig() {
    };

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadTransform headTransform = new HeadTransform();
    private final Viewport viewport = new Viewport();
    private final Eye monocularEye = new Eye(Eye.MONOCULAR);
    private final Eye leftEye = new Eye(Eye.LEFT);
    private final Eye rightEye = new Eye(Eye.RIGHT);

    private StereoRenderer renderer = null;
    private Runnable onCloseButtonListener = null;
    private boolean stereoModeEnabled = true;
    private boolean attached = false;
    private boolean paused = false;
    private boolean surfaceCreated = false;
    private boolean frameScheduled = false;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            frameScheduled = false;
            if (isRunning()) {
                drawFrame();
                scheduleFrame(FRAME_INTERVAL_MS);
            }
        }
    };

    public GvrView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        scheduleFrame(0);
    }

    /**
     * Async reprojection needs a Daydream-ready device; this host is not one, so it stays off.
     */
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        return false;
    }

    /**
     * Kept for the viewer's close button. This host shows no such button, so it is never run.
     */
    public void setOnCloseButtonListener(Runnable listener) {
        onCloseButtonListener = listener;
    }

    public float getInterpupillaryDistance() {
        return INTERPUPILLARY_DISTANCE;
    }

    /**
     * In stereo mode each frame draws the left and the right eye; otherwise it draws one
     * monocular eye over the whole view.
     */
    public boolean getStereoModeEnabled() {
        return stereoModeEnabled;
    }

    public void setStereoModeEnabled(boolean enabled) {
        stereoModeEnabled = enabled;
    }

    /**
     * The head pose is always the identity, so there is nothing to reset.
     */
    public void recenterHeadTracker() {
    }

    void onResume() {
        paused = false;
        scheduleFrame(0);
    }

    void onPause() {
        paused = true;
        stopFrames();
    }

    /**
     * Stops the frames for good and tells the renderer, once, that its surface is gone.
     */
    void shutdown() {
        stopFrames();
        releaseSurface();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleFrame(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stopFrames();
        releaseSurface();
        super.onDetachedFromWindow();
    }

    private boolean isRunning() {
        return attached && !paused && renderer != null;
    }

    private void scheduleFrame(long delayMs) {
        if (!frameScheduled && isRunning()) {
            frameScheduled = true;
            handler.postDelayed(frame, delayMs);
        }
    }

    private void stopFrames() {
        handler.removeCallbacks(frame);
        frameScheduled = false;
    }

    private void releaseSurface() {
        if (surfaceCreated) {
            surfaceCreated = false;
            surfaceWidth = -1;
            surfaceHeight = -1;
            if (renderer != null) renderer.onRendererShutdown();
        }
    }

    private void drawFrame() {
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(EGL_CONFIG);
        }

        // The renderer is told the size of one eye's half of the view.
        final int eyeWidth = stereoModeEnabled ? getWidth() / 2 : getWidth();
        final int eyeHeight = getHeight();
        if (eyeWidth != surfaceWidth || eyeHeight != surfaceHeight) {
            surfaceWidth = eyeWidth;
            surfaceHeight = eyeHeight;
            final float aspect = eyeWidth > 0 && eyeHeight > 0 ? (float) eyeWidth / eyeHeight : 1f;
            monocularEye.setAspectRatio(aspect);
            leftEye.setAspectRatio(aspect);
            rightEye.setAspectRatio(aspect);
            renderer.onSurfaceChanged(eyeWidth, eyeHeight);
        }

        renderer.onNewFrame(headTransform);
        if (stereoModeEnabled) {
            renderer.onDrawEye(leftEye);
            renderer.onDrawEye(rightEye);
        } else {
            renderer.onDrawEye(monocularEye);
        }
        renderer.onFinishFrame(viewport);
    }
}
