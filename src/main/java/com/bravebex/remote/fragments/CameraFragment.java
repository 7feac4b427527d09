/*
 * Shows the device camera preview inside the scene. Camera frames go into the SurfaceTexture of a
 * PlayerDisplayControl that is sized to the preview's aspect ratio. The camera is opened lazily by
 * showAndStart or updateDisplay. updateDisplay must be called repeatedly on the thread owning the
 * texture's GL context, so that each frame flagged by the listener gets latched. The Camera is
 * kept in a static field, so it is shared by all instances.
 */
package com.bravebex.remote.fragments;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;

public class CameraFragment extends FrameLayout {

    private static final String TAG = CameraFragment.class.getSimpleName();

    private boolean cameraReady = false;
    private PlayerDisplayControl previewDisplay = new PlayerDisplayControl();
    private static Camera camera = null;
    private SurfaceTexture surfaceTexture;
    /**
     * Volatile because the frame listener may run on a different thread than the one calling
     * updateDisplay.
     */
    private volatile boolean frameAvailable;
    private ParentProvider fakeParent;

    public CameraFragment(final SceneManager sceneManager, final ResourcesManager resourcesManager,
                          final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        ControlsBuilder.setBaseProperties(previewDisplay, 0, 0, 0, 0.5f, 0.5f, getWidth(), getHeight());
        this.addControl(previewDisplay);
    }

    public void initCamera() {
        HLog.d(TAG, "initCamera");
        Camera opened = null;
        try {
            opened = Camera.open();
            camera = opened;

            Camera.Size size = camera.getParameters().getPreviewSize();
            final float planeHeight = 30;
            // Width keeps the preview's aspect ratio at a fixed height of 30 units. For example, a
            // 1280x720 preview gives 1280/720*30 = 53.3 by 30.
            float planeWidth = size.width / (float) size.height * planeHeight;
            previewDisplay.setSize(planeWidth, planeHeight);
            previewDisplay.invalidateSize();
            previewDisplay.setVisible(true);

            surfaceTexture = previewDisplay.getSurfaceTexture();
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    frameAvailable = true;
                }
            });

            camera.setPreviewTexture(surfaceTexture);
            // Set only after every step succeeded. On any exception the opened camera is released
            // and cameraReady stays false, so later calls try again.
            cameraReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (opened != null) {
                opened.release();
                camera = null;
            }
        }
    }

    public ParentProvider getFakeParent() {
        return fakeParent;
    }

    public void setFakeParent(ParentProvider parentProvider) {
        fakeParent = parentProvider;
        // Requires a non-null provider; it is placed at z 1.0 before this control is attached to
        // it.
        fakeParent.setPosition(0, 0, 1.0f);
        this.setParent(fakeParent);

    }

    public void showAndStart() {
        setAlpha(1.0f);
        if (!cameraReady)
            initCamera();

        // initCamera may have failed, e.g. on a device without a back-facing camera
        if (cameraReady)
            camera.startPreview();
    }

    public void hideAndStop() {
        setAlpha(0);
        if (cameraReady)
            camera.stopPreview();
    }

    @Override
    public boolean isStarted() {
        // Started is tracked through alpha, which showAndStart sets to 1 and hideAndStop sets to
        // 0.
        return getAlpha() != 0;
    }

    public void updateDisplay() {
        if (cameraReady) {
            if (frameAvailable) {
                // Cleared before updateTexImage, so a frame that arrives during the update sets
                // the flag again and is latched on the next call.
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
        } else
            initCamera();
    }

    public void release() {
        if (cameraReady) {
            // Only cameraReady is cleared and the static field keeps its reference, so a later
            // showAndStart opens the camera again.
            camera.release();
            cameraReady = false;
        }
    }
}
