/*
 * A rectangle mesh control that shows one textured image, either from a bitmap it turns into its
 * own texture, from a texture supplied by the caller, or from an ImageProvider that is read on a
 * background thread. The first time the provider-backed texture reports that it is waiting for a
 * bitmap, the loader thread starts. The control's own texture is deleted whenever a new image
 * source replaces it and when the control is dismissed. The provider and loader-thread fields are
 * shared with that thread and change only inside blocks synchronized on the control.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class ImageControl
    extends MeshControl {
    /**
     * Texture this control created and must delete; a texture passed to setSharedTexture is not
     * stored here.
     */
    private SharedTexture sharedTexture = null;
    private ImageProvider imageProvider = null;
    /**
     * Current loader thread, written under the control's lock and cleared by finishLoad when that
     * same thread ends.
     */
    private Thread thread = null;
    private Mesh mesh = new Mesh();
    private MeshBuilder meshBuilder = new MeshBuilder(mesh);

    public ImageControl() {
        super();
    }

    @Override
    public void init() {
        super.init();

        meshBuilder.set(true, false);

        // The mesh is attached without destroying any previous one; MeshControl.dismiss destroys
        // it later.
        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        if (sharedTexture != null) {
            // The owned texture is deleted before the base dismiss destroys the mesh that refers
            // to it.
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }

        // Also detaches a caller-supplied texture, which is never deleted here.
        mesh.setSharedTexture(null);

        super.dismiss();
    }


    @Override
    public void updateSize() {
        super.updateSize();

        // Rebuilds the rectangle each time the size changes, so the image fills the control's
        // current width and height.
        meshBuilder
                .setSize(getWidth(), getHeight())
                .buildRectangle();
    }

    public void setImageBitmap(final Bitmap bitmap) {
        setImageBitmap(bitmap, true);
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean needRecycle) {
        if (sharedTexture != null) {
            // The previous owned texture is deleted before the new one replaces it.
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }

        sharedTexture = new SharedTexture();
        sharedTexture.setBitmap(bitmap, needRecycle);

        mesh.setSharedTexture(sharedTexture);
    }

    /**
     * The caller keeps ownership of this texture; the control only points the mesh at it.
     */
    public void setSharedTexture(final SharedTexture sharedTexture) {
        mesh.setSharedTexture(sharedTexture);
    }

    public void setImageProvider(final ImageProvider imageProvider) {
        // Passing the provider that is already set does nothing, so no texture is recreated and no
        // load restarts.
        if (replaceImageProvider(imageProvider)) {

            if (sharedTexture != null) {
                sharedTexture.deleteTexture();
                sharedTexture = null;
            }

            try {
                if (thread != null && thread.isAlive()) {
                    // Interrupting only asks the old loader to stop; any exception from the call
                    // is ignored.
                    thread.interrupt();
                }
            } catch (Exception e) {
            }

            sharedTexture = new SharedTexture();
            sharedTexture.setListener(new SharedTexture.OnSharedTextureListener() {

                @Override
                public void onBitmapWaiting(@NonNull final SharedTexture sharedTexture) {
                    // imageProvider here is the captured parameter; a new loader starts only if no
                    // earlier one is still alive and uninterrupted.
                    if (imageProvider != null && (thread == null || !thread.isAlive() || thread.isInterrupted())) {
                        // The listener is detached first, so later waiting callbacks from this
                        // texture do not start another loader.
                        sharedTexture.setListener(null);

                        final Thread loader = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    sharedTexture.setBitmap(imageProvider.getImage());
                                    // The provider and thread are cleared when the load ends,
                                    // but only while they still belong to this load.
                                    finishLoad(imageProvider);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    finishLoad(imageProvider);
                                }
                            }
                        });
                        synchronized (ImageControl.this) {
                            // The field is set before start, so the loader's finishLoad finds its
                            // own thread there and clears it.
                            thread = loader;
                        }
                        loader.start();
                    }
                }

                @Override
                public void onBitmapLoaded(@NonNull final SharedTexture sharedTexture) {
                }

                @Override
                public void onTextureLoaded(@NonNull final SharedTexture sharedTexture) {
                }
            });

            mesh.setSharedTexture(sharedTexture);
        }
    }

    /**
     * Compares and replaces under the same lock as finishLoad, so a loader ending at the same
     * moment cannot undo a new provider.
     */
    private synchronized boolean replaceImageProvider(final ImageProvider imageProvider) {
        if (this.imageProvider == imageProvider) {
            return false;
        }
        this.imageProvider = imageProvider;
        return true;
    }

    private synchronized void finishLoad(final ImageProvider imageProvider) {
        // If setImageProvider(B) ran while provider A was loading, finishLoad(A) leaves B in
        // place. Clearing A lets a later call with A load again.
        if (this.imageProvider == imageProvider) {
            this.imageProvider = null;
        }
        if (thread == Thread.currentThread()) {
            thread = null;
        }
    }
}
