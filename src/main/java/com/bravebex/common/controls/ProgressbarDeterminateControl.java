/*
 * Draws a determinate ring progress indicator with a percentage label in its centre. setProgress
 * updates how many ring indices are tinted and marks the label as stale. The next onUpdate while
 * visible renders the text to a bitmap on a background thread, hands it to a SharedTexture and
 * calls invalidateSize, whose updateTextsSize rebuilds the label quad from the measured text
 * bounds. onDraw then draws the tinted run of the ring, the background run if its colour is not
 * transparent, and finally the label quad with the same matrix and alpha. renderText and
 * updateTextsSize are both synchronized on the control, so the quad is never built while the
 * bounds are being remeasured.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;

public class ProgressbarDeterminateControl extends AbstractRingControl {
  private SharedTexture texture = null;
  private Mesh textMesh = new Mesh();
  private Rect textRowBounds = null;
  private Paint paint = null;
  /**
   * Text size in pixels and the bitmap height; also the pixels-per-unit factor used when the label
   * width is converted to control units.
   */
  private float resolution = 25f;
  private String label;

  /**
   * Set when the label must be re-rendered; onUpdate clears it just before the render thread
   * starts.
   */
  private boolean textInvalidate;

  public ProgressbarDeterminateControl() {
    super();
    texture = new SharedTexture();
    textRowBounds = new Rect();
    paint = new Paint();
    paint.setAntiAlias(true);
    label = getStringProgress();
    textInvalidate = true;
  }

  @Override
  public void onDraw(@NonNull GlEngine glEngine, @NonNull float[] eyeView, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
    super.onDraw(glEngine, eyeView, headView, perspective, eye);
    // Drawing waits until both the ring mesh and the label mesh have their textures ready.
    if (mesh != null && isVisible() && !mesh.isTextureWaiting() && textMesh != null && isVisible() && !textMesh.isTextureWaiting()) {
      mesh.update();
      textMesh.update();

      calcModelViewProjection(eyeView, perspective, eye);
      if (getVisibilityTestResult(eye) != VISIBILITY_INVISIBLE) {
        mesh.setAlpha(getAlpha());
        // The first count indices are tinted and the rest get the background colour; a fully
        // transparent background skips the second draw.
        int c = Math.min(indicesCount, count);
        if (c > 0) {
          drawSegment(glEngine, tintColor, 0, c);
        }
        if (c < indicesCount && backgroundColor[3] > 0.0f) {
          drawSegment(glEngine, backgroundColor, c, indicesCount - c);
        }
        textMesh.setAlpha(getAlpha());
        glEngine.drawMesh(modelViewProjection, textMesh);
      }
    }
  }

  @Override
  public void onUpdate(long timeMs) {
    super.onUpdate(timeMs);
    if (textInvalidate && isVisible()) {
      textInvalidate = false;
      // A new thread is started for each invalidation; because the flag is cleared first, a
      // progress change during rendering sets it again and causes one more render.
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            renderText();
            invalidateSize();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
      thread.start();
    }
  }

  @Override
  public void updateSize() {
    super.updateSize();
    updateTextsSize();
  }

  @Override
  public void dismiss() {
    if (textMesh != null) {
      textMesh.destroy();
    }
    super.dismiss();
  }

  public void setProgress(float p) {
    progress = p;
    // The counts stay unchanged if the ring mesh has no indices yet, but the label is still marked
    // for re-rendering.
    short[] indices = mesh.getIndices();
    if (indices != null) {
      indicesCount = indices.length;
      count = getCountByProgress(progress);
    }
    textInvalidate = true;
  }

  private String getStringProgress() {
    // Truncates toward zero, so 0.567 shows as 56%.
    return Integer.toString((int) (progress * 100)) + "%";
  }

  private synchronized void renderText() {
    label = getStringProgress();

    paint.setColor(Color.WHITE);
    paint.setTextSize((int) resolution);
    paint.getTextBounds(label, 0, label.length(), textRowBounds);
    // The bitmap is exactly resolution pixels high and as wide as the text's right bound, so at
    // the default 25 a label 50 px wide makes a 50×25 bitmap.
    int textFlagHeight = (int) resolution;
    int textFlagWidth = textRowBounds.right;
    Bitmap bitmap = Bitmap.createBitmap(textFlagWidth, textFlagHeight, Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.TRANSPARENT);
    float textHeight = paint.descent() - paint.ascent();
    // ascent is negative, so subtracting it moves the baseline down; the result centres the full
    // ascent-to-descent box vertically in the bitmap.
    float textOffset = (textFlagHeight - textHeight) / 2 - paint.ascent();
    canvas.drawText(label, 0, textOffset, paint);
    texture.setBitmap(bitmap, true);
  }

  private synchronized void updateTextsSize() {
    float width = getWidth();
    float height = getHeight();
    // Before the first render the bounds are all zero; the else branch clears the mesh while the
    // control has no area.
    if (textRowBounds != null && width > 0 && height > 0) {
      textMesh.setSharedTexture(texture);

      float textCurrentX;

      int verticesIndex = 0;
      int textureIndex = 0;
      int indicesIndex = 0;

      // One quad: four vertices of x, y and z, four UV pairs, and four indices in order 0..3.
      int verticesCount = 4 * 3;
      int textCoordsCount = 4 * 2;
      int indicesCount = 4;

      float[] vertices = new float[verticesCount];
      float[] textCoords = new float[textCoordsCount];
      short[] indices = new short[indicesCount];

      short index = 0;

      float offsetX = 0.1f;

      //============================================================================================
      // Code for current ring progressbar control
      //============================================================================================
      float centerX = width / 2;
      textCurrentX = centerX;
      // Pixels are converted to control units by dividing by resolution, and each side is pulled
      // inward by 10% of the width: for width 2 and a 50 px label, textWidth is 2, giving left 0.2
      // and right 1.8.
      float textWidth = textRowBounds.right / resolution;
      float left;
      float right;
      float top;
      float bottom;
      left = textCurrentX - textWidth / 2 + width * offsetX;
      right = textWidth / 2 + textCurrentX - width * offsetX;
      // The label spans the middle third of the height.
      bottom = 0.33f * height;
      top = 0.66f * height;
      vertices[verticesIndex++] = left;
      vertices[verticesIndex++] = bottom;
      vertices[verticesIndex++] = 0;
      vertices[verticesIndex++] = left;
      vertices[verticesIndex++] = top;
      vertices[verticesIndex++] = 0;
      vertices[verticesIndex++] = right;
      vertices[verticesIndex++] = bottom;
      vertices[verticesIndex++] = 0;
      vertices[verticesIndex++] = right;
      vertices[verticesIndex++] = top;
      vertices[verticesIndex++] = 0;
      float textLeftX = 0;
      float textTopY = 0;
      // U stops at the text's right bound, taken as a fraction of the texture's width.
      float textRightX = textRowBounds.right / (float) texture.getWidth();
      float textBottomY = 1;
      textCoords[textureIndex++] = textLeftX;
      textCoords[textureIndex++] = textTopY;
      textCoords[textureIndex++] = textLeftX;
      textCoords[textureIndex++] = textBottomY;
      textCoords[textureIndex++] = textRightX;
      textCoords[textureIndex++] = textTopY;
      textCoords[textureIndex++] = textRightX;
      textCoords[textureIndex++] = textBottomY;
      for (int j = 0; j < 4; j++) {
        indices[indicesIndex++] = index++;
      }

      textMesh.setUV(textCoords);
      textMesh.setIndices(indices);
      textMesh.setVertices(vertices);
    } else {
      textMesh.setUV(null);
      textMesh.setIndices(null);
      textMesh.setVertices(null);
    }
  }
}
