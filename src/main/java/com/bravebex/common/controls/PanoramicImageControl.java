/*
 * Shows an image on a curved strip of a cylinder, where the image's aspect ratio and the control's
 * size decide how wide an arc it covers. The bitmap sits in a SharedTexture that is handed to the
 * mesh. When the texture reports a loaded bitmap, its listener calls invalidateSize, so updateSize
 * rebuilds the geometry from the bitmap's real dimensions. With an ImageProvider the image loads
 * lazily instead: when the texture reports it is waiting, a worker thread fetches the image, and
 * if that texture is still current it then drops the provider and the thread.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class PanoramicImageControl extends MeshControl {
  private SharedTexture sharedTexture = null;
  private ImageProvider imageProvider = null;
  private Thread thread = null;
  private Mesh mesh = new Mesh();
  private MeshBuilder meshBuilder = new MeshBuilder(mesh);
  /**
   * Segment count passed to the builder last in updateSize; it defaults to 15 and can be changed
   * through setSides.
   */
  private int sides = 15;
  /**
   * Arc covered by the image in radians; it starts at π, is recomputed in updateSize and is capped
   * at 2π.
   */
  private double angle = Math.PI;

  @Override
  public void init() {
    super.init();
    // Pivot Z of 1 is applied once here; updateSize only changes sides, angle, size and shift.
    meshBuilder.set(true, false).setPivotZ(1);
    setMesh(mesh);
  }

  @Override
  public void dismiss() {
    // The texture is deleted before the mesh reference is cleared, and both happen before the base
    // class tears down.
    if (sharedTexture != null) {
      sharedTexture.deleteTexture();
      sharedTexture = null;
    }
    mesh.setSharedTexture(null);
    super.dismiss();
  }

  @Override
  public void updateSize() {
    super.updateSize();
    if (sharedTexture != null) {
      float width = getWidth();
      float height = getHeight();
      float depth = getDepth();
      float imageWidth = sharedTexture.getWidth();
      float imageHeight = sharedTexture.getHeight();
      // A zero dimension, for instance before a bitmap arrives, skips the rebuild and also avoids
      // dividing by zero in the ratio.
      if (imageWidth != 0 && imageHeight != 0) {
        float imageRatio = imageWidth / imageHeight;

        // The image is fitted to the control's full height, and mw is the matching image width at
        // that height.
        float mh = height;
        float mw = mh * imageRatio;

        // The cylinder's diameter is the smaller of width and depth, so it fits the control's
        // footprint.
        float size = Math.min(width, depth);
        float pivotRadius = size / 2;

        // Arc angle is arc length over radius: with width = depth = 2 (radius 1), height 1 and a
        // 4:1 image, mw = 4 and the angle is 4 rad.
        angle = getAngle(mw, pivotRadius);
        // An arc longer than a full turn is capped at 2π, and the height is scaled by the same
        // factor to keep the aspect ratio: an 8:1 image at height 1 and radius 1 gives 8 rad, koef
        // ≈ 0.785, so mh becomes about 0.785.
        if (angle > Math.PI * 2) {
          float koef = (float) (Math.PI * 2 / angle);
          angle = Math.PI * 2;
          mh *= koef;
        }

        meshBuilder
            .setSides(Math.max(10, (int) (0.5 + angle * 30 / Math.PI))) // +0.5 for correct rounding
            .setPivotAngle(0.5)
            .setSides(sides)
            .setAngle(angle);

        // The strip is centred in the control box: each shift splits the spare width, height or
        // depth equally on both sides.
        meshBuilder
            .setSize(size, mh, size)
            .setShift((width - size) / 2, (height - mh) / 2, (depth - size) / 2);

        meshBuilder.buildRectangle();
      }
    }
  }

  public void setImageBitmap(Bitmap bitmap) {
    setImageBitmap(bitmap, true);
  }

  /**
   * Any existing texture is deleted before being replaced; needRecycle goes to
   * SharedTexture.setBitmap, and the one-argument overload passes true.
   */
  public void setImageBitmap(Bitmap bitmap, boolean needRecycle) {
    if (sharedTexture != null) {
      sharedTexture.deleteTexture();
      sharedTexture = null;
    }

    sharedTexture = new SharedTexture();
    // Only the bitmap-loaded event is used here: it re-runs updateSize once the new image
    // dimensions are known.
    sharedTexture.setListener(new SharedTexture.OnSharedTextureListener() {
      @Override
      public void onBitmapLoaded(@NonNull SharedTexture sharedTexture) {
        invalidateSize();
      }

      @Override
      public void onTextureLoaded(@NonNull SharedTexture sharedTexture) {

      }

      @Override
      public void onBitmapWaiting(@NonNull SharedTexture sharedTexture) {

      }
    });
    sharedTexture.setBitmap(bitmap, needRecycle);

    mesh.setSharedTexture(sharedTexture);
  }

  @Override
  public void onDraw(@NonNull GlEngine glEngine, @NonNull float[] eyeView, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
    super.onDraw(glEngine, eyeView, headView, perspective, eye);

    if (sharedTexture != null && imageProvider != null) {
      sharedTexture.getTextureId();
    }
  }

  /**
   * Adopts an external texture without deleting the previous one, unlike setImageBitmap; a null
   * argument just detaches the mesh.
   */
  public void setSharedTexture(SharedTexture sharedTexture) {
    this.sharedTexture = sharedTexture;
    if (this.sharedTexture != null) {
      this.sharedTexture.setListener(new SharedTexture.OnSharedTextureListener() {
        @Override
        public void onBitmapLoaded(@NonNull SharedTexture sharedTexture) {
          invalidateSize();
        }

        @Override
        public void onTextureLoaded(@NonNull SharedTexture sharedTexture) {

        }

        @Override
        public void onBitmapWaiting(@NonNull SharedTexture sharedTexture) {

        }
      });
    }
    mesh.setSharedTexture(sharedTexture);
  }

  public void setImageProvider(final ImageProvider imageProvider) {
    // Setting the same provider again does nothing, so a load in progress is not restarted.
    if (this.imageProvider != imageProvider) {
      this.imageProvider = imageProvider;

      if (sharedTexture != null) {
        sharedTexture.deleteTexture();
        sharedTexture = null;
      }

      // Any running fetch for the previous provider is interrupted, and an exception from that
      // attempt is ignored.
      try {
        if (thread != null && thread.isAlive()) {
          thread.interrupt();
        }
      } catch (Exception e) {
      }

      sharedTexture = new SharedTexture();
      sharedTexture.setListener(new SharedTexture.OnSharedTextureListener() {
        @Override
        public void onBitmapLoaded(@NonNull SharedTexture sharedTexture) {
          invalidateSize();
        }

        @Override
        public void onTextureLoaded(@NonNull SharedTexture sharedTexture) {

        }

        @Override
        public void onBitmapWaiting(@NonNull final SharedTexture sharedTexture) {
          // A fetch thread starts only if none is alive or the last one was interrupted, so
          // repeated waiting callbacks do not start duplicate loads.
          if (imageProvider != null && (thread == null || !thread.isAlive() || thread.isInterrupted())) {
            thread = new Thread(new Runnable() {
              public void run() {
                try {
                  sharedTexture.setBitmap(imageProvider.getImage());
                  // Provider and thread are cleared only while this texture is still the current
                  // one, so a fetch that finishes after a newer provider was set leaves the newer
                  // state alone.
                  if (PanoramicImageControl.this.sharedTexture == sharedTexture) {
                    PanoramicImageControl.this.imageProvider = null;
                    thread = null;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
            thread.start();
          }
        }
      });
      mesh.setSharedTexture(sharedTexture);
    }
  }

  /**
   * Radians spanned by an arc of the given length on a circle of the given radius.
   */
  private double getAngle(float length, float radius) {
    return length / radius;
  }

  private float getWidthByAngle(double angle, float radius) {
    return (float) (radius * angle);
  }

  public double getAngle() {
    return angle;
  }

  public int getSides() {
    return sides;
  }

  public void setSides(int sides) {
    this.sides = sides;
  }
}
