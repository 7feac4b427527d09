/*
 * Shows an Android View as a texture on a mesh that can be split into several flat segments, and
 * maps a gaze ray onto that surface. The view comes from setView, or it is inflated from layoutId
 * in onDraw while invalidated. A background thread then measures and lays out the view, copies its
 * drawing cache into a bitmap, sizes the control as bitmap pixels divided by resolution, and
 * passes the bitmap to the shared texture. getCursorPosition and isLookingAtObject intersect the
 * ray with each mesh segment and write the hit into the inherited cursor vector, where a z of -1
 * means no hit. init must come before drawing, and dismiss frees the texture.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravebex.common.components.Ray;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.events.CrashlyticsEvent;
import com.bravebex.common.framework.GeometryHelpers;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.bravebex.common.utils.HLog;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class ViewControl extends MeshControl {

  private static final String TAG = ViewControl.class.getSimpleName();
  private final ResourcesManager resourcesManager;
  private SharedTexture sharedTexture = new SharedTexture();

  private Mesh mesh = new Mesh();
  private MeshBuilder meshBuilder = new MeshBuilder(mesh);

  /**
   * Set by setView, setLayoutId, invalidateView and failed renders, and cleared by onDraw just
   * before it starts a render thread.
   */
  private boolean isViewInvalidate = false;
  private View view = null;

  @LayoutRes
  private int layoutId = -1;
  private boolean isPressed = false;

  /**
   * At least 2 (see setSides); passed to the mesh builder together with angle.
   */
  private int sides = 2;
  private double angle = Math.PI;

  /**
   * Fixed sizes are in control units and become pixels when multiplied by resolution; the default
   * width of 10 becomes 320 px at 32.
   */
  private float fixedWidth = 10;
  private float fixedHeight = 0;

  /**
   * The laid-out height is capped at maxHeight * resolution, which is 640 px by default.
   */
  private float maxHeight = 20f;
  /**
   * Pixels per control unit, used in both directions between the view's pixel size and the control
   * size.
   */
  private float resolution = 32;

  private OnViewInflateListener inflateListener = null;
  private OnRenderListener renderListener = null;

  /**
   * Scratch objects reused on every ray test to avoid allocations per frame.
   */
  private Vector3d vertex1 = new Vector3d();
  private Vector3d vertex2 = new Vector3d();
  private Vector3d vertex3 = new Vector3d();

  /**
   * w = 1 so that multiplyMV applies the translation part of the matrix.
   */
  private float[] s1Vec = new float[]{0, 0, 0, 1};
  private float[] s2Vec = new float[]{0, 0, 0, 1};
  private float[] s3Vec = new float[]{0, 0, 0, 1};

  public ViewControl(ResourcesManager resourcesManager) {
    super();
    this.resourcesManager = resourcesManager;

  }

  public void init() {
    super.init();

    meshBuilder.set(true, false);

    mesh.setSharedTexture(sharedTexture);

    setMesh(mesh);

  }

  public void dismiss() {
    if (sharedTexture != null) {
      sharedTexture.deleteTexture();
      sharedTexture = null;
    }

    mesh.setSharedTexture(null);

    super.dismiss();
  }

  public void updateSize() {
    super.updateSize();

    float width = getWidth();
    float height = getHeight();

    if (width != 0 && height != 0) {
      meshBuilder
          .setSize(width, height, getDepth())
          .setPivotZ(0.5f)
          .setAngle(angle)
          .setSides(sides)
          .buildRectangle();
    }
  }

  public Vector3d getCursorPosition(float[] headView, Ray ray) {
    // Resets the inherited cursor to the miss value; the returned vector is that same object, not
    // a copy.
    cursor.set(0, 0, -1);
    Vector3d result = cursor;

    float[] vertexData = mesh.getVertices();

    // Reports a miss while the mesh is not built or is waiting for a size rebuild.
    if (vertexData == null || isSizeChanged()) return result;

    // The vertices are read as pairs of 3D points, six floats per pair, and each pair with the
    // next one forms a segment, so there is one segment fewer than pairs.
    int sides = vertexData.length / 6;

    // Head view times model matrix moves the vertices into the same space as the ray.
    Matrix.multiplyMM(modelView, 0, headView, 0, getMatrix(), 0);

    for (int i = 0; i < sides - 1; i++) {

      s1Vec[0] = vertexData[i * 6];
      s1Vec[1] = vertexData[i * 6 + 1];
      s1Vec[2] = vertexData[i * 6 + 2];

      s2Vec[0] = vertexData[(i + 1) * 6];
      s2Vec[1] = vertexData[(i + 1) * 6 + 1];
      s2Vec[2] = vertexData[(i + 1) * 6 + 2];

      s3Vec[0] = vertexData[i * 6 + 3];
      s3Vec[1] = vertexData[i * 6 + 4];
      s3Vec[2] = vertexData[i * 6 + 5];

      Matrix.multiplyMV(objS1Vec, 0, modelView, 0, s1Vec, 0);
      Matrix.multiplyMV(objS2Vec, 0, modelView, 0, s2Vec, 0);
      Matrix.multiplyMV(objS3Vec, 0, modelView, 0, s3Vec, 0);

      vertex1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
      vertex2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
      vertex3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);

      // A z other than -1 in result is taken as a hit.
      GeometryHelpers.intersectRayWithSquare(result, ray, vertex1, vertex2, vertex3);

      if (result.z != -1.0) {
        // map the hit from the segment's local x to the x across the whole surface
        result.x = (double)i / (sides - 1) + result.x / (sides - 1);
        break;
      }
    }

    return result;
  }

  public void onDraw(@NonNull GlEngine gl, @NonNull float[] mv, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
    super.onDraw(gl, mv, headView, perspective, eye);

    if (isViewInvalidate) {

      // Inflates only when no view exists yet; setLayoutId clears the view to force this.
      if (resourcesManager != null && layoutId > 0 && view == null) {
        LayoutInflater inflater = LayoutInflater.from(resourcesManager.getContext());
        view = inflater.inflate(layoutId, null);

        if (view != null && inflateListener != null) {
          inflateListener.OnViewInflated(view);
        }
      }

      if (view != null) {
        // Cleared before the thread starts; renderView sets the flag again when it gets no bitmap,
        // so the next onDraw retries.
        isViewInvalidate = false;

        new Thread(new Runnable() {
          @Override
          public void run() {
            renderView();
          }
        }).start();
      }
    }
  }

  public void setView(View view) {

    this.view = view;
    isViewInvalidate = true;

  }

  private void renderView() {

    try {
      if (view != null) {
        Bitmap bitmap = getViewBitmap(view);
        if (bitmap != null) {
          if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // For example, a 640 x 320 px bitmap at resolution 32 gives a control size of 20 x 10.
            setSize(bitmap.getWidth() / resolution, bitmap.getHeight() / resolution);
          }

          if (HLog.isAvailable()) {
            HLog.d(TAG, String.format(Locale.ENGLISH, "bitmap width: %d, height: %d width: %s height: %s",
                bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight()));
          }

          sharedTexture.setBitmap(bitmap);

          if (renderListener != null) {
            renderListener.OnViewRendered(this);
          }
        } else {
          isViewInvalidate = true;
        }
      }
    } catch (Exception ex) {
      // rendering failures are ignored
    }
  }

  private Bitmap getViewBitmap(View v) {
    Bitmap bitmap = null;

    int specWidth = -1;
    int specHeight = -1;

    try {

      // Without fixed sizes, the view measures itself with no constraint.
      specWidth = View.MeasureSpec
          .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      specHeight = View.MeasureSpec.makeMeasureSpec(0,
          View.MeasureSpec.UNSPECIFIED);

      // Fixed sizes become EXACTLY specs and layout params in pixels; a size of 0 or less leaves
      // that direction unconstrained.
      if (fixedHeight > 0 && fixedWidth > 0) {
        specWidth = View.MeasureSpec
            .makeMeasureSpec((int) (fixedWidth * resolution), View.MeasureSpec.EXACTLY);
        specHeight = View.MeasureSpec
            .makeMeasureSpec((int) (fixedHeight * resolution), View.MeasureSpec.EXACTLY);

        v.setLayoutParams(new ViewGroup.LayoutParams((int) (fixedWidth * resolution), (int) (fixedHeight * resolution)));
      } else if (fixedHeight > 0) {
        specHeight = View.MeasureSpec.makeMeasureSpec((int) (fixedHeight * resolution),
            View.MeasureSpec.EXACTLY);

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (fixedHeight * resolution)));
      } else if (fixedWidth > 0) {
        specWidth = View.MeasureSpec.makeMeasureSpec((int) (fixedWidth * resolution),
            View.MeasureSpec.EXACTLY);

        v.setMinimumWidth((int) (fixedWidth * resolution));

        v.setLayoutParams(new ViewGroup.LayoutParams((int) (fixedWidth * resolution), ViewGroup.LayoutParams.MATCH_PARENT));
      }
      v.measure(specWidth, specHeight);
      v.layout(0, 0, v.getMeasuredWidth(), Math.min((int)(maxHeight * resolution), v.getMeasuredHeight()));

      v.clearFocus();

      // Draws the view in its pressed state when isPressed is set.
      v.setClickable(isPressed);
      v.setPressed(isPressed);

      // The cache flag and background color are saved here and restored after the copy.
      boolean willNotCacheDrawing = v.willNotCacheDrawing();
      v.setWillNotCacheDrawing(false);

      int color = v.getDrawingCacheBackgroundColor();
      v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

      // An old cache built with a non-transparent background is dropped so it is rebuilt with a
      // transparent one.
      if (color != Color.TRANSPARENT) {
        v.destroyDrawingCache();
      }

      try {
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
          HLog.d(TAG, "mwidth: " + v.getMeasuredWidth()
              + "  mheight: " + v.getMeasuredHeight()
              + " mFixedWidth: " + fixedWidth
              + "  mFixedHeight: " + fixedHeight
              + " specWidth: " + specWidth
              + "  specHeight: " + specHeight
              + " px: " + resolution
              + "  cacheBitmap: " + cacheBitmap);
          HLog.e(TAG, "failed getViewBitmap(" + v + ")");
          // This early return skips restoring the saved cache settings.
          return null;
        }

        // Copied because the cache is destroyed below.
        bitmap = Bitmap.createBitmap(cacheBitmap);
      } catch (Exception e) {
        HLog.e(TAG, e);
      }


      v.destroyDrawingCache();
      v.setWillNotCacheDrawing(willNotCacheDrawing);
      v.setDrawingCacheBackgroundColor(color);
    } catch (Exception ex) {
      // Any failure is logged with the sizing values and posted as a crash event, and the method
      // then returns whatever bitmap exists, possibly null.
      StringBuilder sb = new StringBuilder();
      sb.append(ex.toString()).append("\n\n");
      sb.append("mLayoutId: ").append(layoutId)
          .append(" mFixedWidth: ").append(fixedWidth)
          .append("  mFixedHeight: ").append(fixedHeight)
          .append(" specWidth: ").append(specWidth)
          .append("  specHeight: ").append(specHeight)
          .append(" px: ").append(resolution);
      ex.printStackTrace();
      Log.getStackTraceString(ex);
      EventBus.getDefault().post(new CrashlyticsEvent(ex));
      HLog.e(TAG, sb.toString());
    }

    return bitmap;
  }


  public void setFixedSize(float fixedWidth, float fixedHeight) {
    this.fixedWidth = fixedWidth;
    this.fixedHeight = fixedHeight;
  }

  public void setLayoutId(@LayoutRes int layoutId) {
    if (this.layoutId != layoutId) {
      this.layoutId = layoutId;
      view = null;
      isViewInvalidate = true;
    }
  }

  public void invalidateView() {
    isViewInvalidate = true;
  }

  public View findViewById(@IdRes int id) {
    return view == null ? null : view.findViewById(id);
  }

  public View getView() {
    return view;
  }

  public boolean isLookingAtObject(float[] headView, Ray ray) {
    boolean result = false;
    if (isVisible() && headView != null) {
      getCursorPosition(headView, ray);
      // A z of 0 or more means the ray hit one of the segments.
      if (cursor.z >= 0.0) {
        result = true;
      }
    } else {
      cursor.set(0, 0, -1);
    }
    return result;
  }

  public float getResolution() {
    return resolution;
  }

  public void setResolution(float resolution) {
    this.resolution = resolution;
  }

  public boolean isPressed() {
    return isPressed;
  }

  public void setPressed(boolean pressed) {
    isPressed = pressed;
  }

  public void setOnInflateListener(OnViewInflateListener inflateListener) {
    this.inflateListener = inflateListener;
  }

  public void setOnRenderListener(OnRenderListener listener) {
    this.renderListener = listener;
  }

  public void setSides(int sides) {
    this.sides = Math.max(2, sides);
    // Marks the size changed so getCursorPosition reports a miss until the size is rebuilt.
    setSizeChanged(true);
  }

  public void setAngle(double angle) {
    this.angle = angle;
    setSizeChanged(true);
  }

  public interface OnViewInflateListener {

    void OnViewInflated(@NonNull View view);
  }

  public interface OnRenderListener {

    void OnViewRendered(@NonNull ViewControl viewControl);
  }

}
