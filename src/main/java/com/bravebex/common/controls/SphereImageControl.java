/*
 * Shows an image on a sphere mesh that MeshBuilder builds from the control's size and the slices,
 * stacks and angle settings. The image can come from a bitmap, from an external SharedTexture, or
 * from an ImageProvider. A provider's image is loaded on a background thread the first time the
 * texture reports that it is waiting for its bitmap. The sharedTexture field holds only the
 * textures this control creates itself, which it deletes when replacing them and in dismiss. init
 * configures the builder and attaches the mesh.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class SphereImageControl extends MeshControl {
    /**
     * Holds the texture this control creates and deletes; textures passed to setSharedTexture are
     * not stored here.
     */
    private SharedTexture sharedTexture;
    private ImageProvider imageProvider;
    /**
     * Background loader for the provider's image; the loader clears this field itself when it
     * finishes.
     */
    private Thread thread;
    private Mesh mesh;
    private MeshBuilder meshBuilder;

    private int slices = 24;
    private int stacks = 24;
    private double angle = 0;

    public SphereImageControl() {
        super();
        sharedTexture = null;
        imageProvider = null;
        thread = null;
        mesh = new Mesh();
        meshBuilder = new MeshBuilder(mesh);
    }

    @Override
    public void init() {
        super.init();
        meshBuilder.setUv(true).setSlices(slices).setStacks(stacks);
        mesh.setName(SphereImageControl.class.getSimpleName());
        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        if(sharedTexture != null) {
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }

        mesh.setSharedTexture(null);
        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        // The sphere is rebuilt only here, so setSlices, setStacks and setAngle take effect at the
        // next size update.
        meshBuilder.setSize(getWidth(), getHeight(), getDepth()).buildSphere();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, true);
    }

    /**
     * Any texture this control created earlier is deleted first. needRecycle is passed through to
     * the new texture, and the one-argument overload passes true.
     */
    public void setImageBitmap(Bitmap bitmap, boolean needRecycle) {
        if(sharedTexture != null) {
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }
        sharedTexture = new SharedTexture();
        sharedTexture.setBitmap(bitmap, needRecycle);
        mesh.setSharedTexture(sharedTexture);
    }

    /**
     * The mesh uses this texture, but the owned field is left unchanged, so dismiss does not
     * delete it.
     */
    public void setSharedTexture(SharedTexture sharedTexture) {
        mesh.setSharedTexture(sharedTexture);
    }

    public void setImageProvider(final ImageProvider provider) {
        // Setting the provider that is already in place does nothing. Both a successful and a
        // failed load clear imageProvider, so setting the same provider again afterwards starts a
        // new load.
        if(imageProvider != provider) {
            imageProvider = provider;
            if(sharedTexture != null) {
                sharedTexture.deleteTexture();
                sharedTexture = null;
            }

            // Interrupting the previous loader is best effort; anything it still returns is
            // discarded by the identity check in run.
            try {
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }catch (Exception ignored) {
            }

            sharedTexture = new SharedTexture();
            sharedTexture.setListener(new SharedTexture.OnSharedTextureListener() {
                @Override
                public void onBitmapLoaded(@NonNull SharedTexture sharedTexture) {

                }

                @Override
                public void onTextureLoaded(@NonNull SharedTexture sharedTexture) {

                }

                @Override
                public void onBitmapWaiting(@NonNull final SharedTexture sharedTexture) {
                    // A loader is started only when no other loader thread is running.
                    if(provider != null && (thread == null || !thread.isAlive() || thread.isInterrupted())) {
                        // The listener is removed before the loader starts, so a repeated waiting
                        // callback cannot start a second loader.
                        sharedTexture.setListener(null);
                        // load the image off the GL thread
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = provider.getImage();
                                    // A loader whose texture was replaced or deleted meanwhile
                                    // leaves the texture and the fields alone.
                                    if (SphereImageControl.this.sharedTexture != sharedTexture) {
                                        return;
                                    }
                                    sharedTexture.setBitmap(bitmap);
                                    imageProvider = null;
                                    thread = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // After a failed load the same provider can be set again to retry.
                                    if (SphereImageControl.this.sharedTexture == sharedTexture) {
                                        imageProvider = null;
                                        thread = null;
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                }
            });
            // The mesh gets the still-empty texture at once, and the image arrives later through
            // onBitmapWaiting.
            mesh.setSharedTexture(sharedTexture);
        }
    }

    public int getSlices() {
        return slices;
    }

    public void setSlices(int slices) {
        if(this.slices != slices) {
            this.slices = slices;
            meshBuilder.setSlices(slices);
            invalidateSize();
        }
    }

    public int getStacks() {
        return stacks;
    }

    public void setStacks(int stacks) {
        if(this.stacks != stacks) {
            this.stacks = stacks;
            meshBuilder.setStacks(stacks);
            invalidateSize();
        }
    }

    public void setAngle(double angle) {
        if(this.angle != angle) {
            this.angle = angle;
            meshBuilder.setAngle(angle);
            invalidateSize();
        }
    }

    public double getAngle() {
        return angle;
    }
}
