/*
 * Draws a text string into a bitmap on a background thread and shows it as the texture of a flat
 * rectangle mesh, with an optional blinking cursor rectangle drawn just right of the text. Setters
 * only mark the text dirty. onUpdate starts at most one rendering thread at a time, and that
 * thread draws the text with the shared Paint, hands the bitmap to the shared texture, and
 * recomputes cursorX and the control width. init must run before drawing because it attaches the
 * texture to the mesh and creates the cursor, and dismiss deletes the texture.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class TextboxControl extends MeshControl {


  private Mesh mesh = new Mesh();
  private MeshBuilder meshBuilder = new MeshBuilder(mesh);

  private SharedTexture sharedTexture = new SharedTexture();

  private String text = null;
  /**
   * Set by the setters and by backspace, and consumed only by onUpdate, which clears it before
   * starting a render.
   */
  private boolean textInvalidate = false;
  private boolean textAutowidth = false;

  private boolean isCentered = false;

  private int backgroundColor = 0;
  private int cursorColor = 0;
  private RectangleControl cursor = null;

  private long blinkCycleTime = 500;
  /**
   * Current time modulo twice the cycle, so with 500 ms the cursor is drawn while this is 0 to 499
   * and hidden from 500 to 999.
   */
  private long blinkTime = 0;

  /**
   * Horizontal offset of the cursor from the control's left edge, in control units; it is written
   * by the rendering thread.
   */
  private float cursorX = 0f;

  /**
   * Written by the worker thread and read by the update thread, so it must be visible across
   * threads.
   */
  private volatile boolean rendering = false;

  /**
   * When there is no cursor, longer text is cut to 98 characters plus an ellipsis, giving 99
   * characters.
   */
  private static final int TEXT_MAX_LENGTH = 100;
  private float padding = 0.4f;

  private final Paint paint = new Paint();

  public TextboxControl() {
    super();
    paint.setColor(Color.WHITE);
    paint.setAntiAlias(true);
    paint.setTextSize(25f);
  }

  public void init() {
    super.init();

    meshBuilder.set(true, false);
    mesh.setSharedTexture(sharedTexture);
    setMesh(mesh);

    // A cursor exists only if a visible cursor color was set before init; setCursorColor called
    // later can show, hide or recolor it but never creates it.
    if (cursorColor != Color.TRANSPARENT) {
      cursor = new RectangleControl();

      // The cursor is 0.1 units wide and as tall as the box, and it sits 0.1 in front of the text
      // on z.
      ControlsBuilder.setBaseProperties(
          cursor, getRightText(),
          getY(), getZ() - 0.1f,
          0f, getPivotY(), 0.1f, getHeight());

      cursor.setColor(cursorColor);

      cursor.setParent(parent);
      cursor.setAlpha(1f);
      cursor.init();

    }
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
          .setSize(width, height)
          .buildRectangle();
    }
  }

  public void onDraw(@NonNull GlEngine engine, @NonNull float[] view, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
    super.onDraw(engine, view, headView, perspective, eye);

    // Nothing else is drawn until the texture is ready.
    if (!isVisible() || mesh.isTextureWaiting() || getVisibilityTestResult(eye) == VISIBILITY_INVISIBLE) {
      return;
    }

    if (cursor != null && blinkTime < blinkCycleTime) {

      cursor.setPosition(getRightText(), getY(), getZ() - 0.1f);

      cursor.onDraw(engine, view, headView, perspective, eye);

    }
  }

  @Override
  public void onUpdate(long timeMs) {
    super.onUpdate(timeMs);

    if (!isVisible()) return;

    // The flag is cleared before the thread starts, so a setter called during rendering schedules
    // another pass on the first update after the current render ends.
    if (textInvalidate && !rendering) {
      textInvalidate = false;
      rendering = true;
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            resolveImage();
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            rendering = false;
          }
        }
      }).start();
    }

    if (cursor != null) {
      cursor.onUpdate(timeMs);
      // For example, at 1234 ms the modulo of 1000 gives 234, so the cursor shows; at 1734 ms it
      // gives 734, so the cursor is hidden.
      blinkTime = System.currentTimeMillis() % (blinkCycleTime * 2);
    }
  }

  public void setPadding(float padding) {
    if (this.padding != padding) {
      this.padding = padding;
      textInvalidate = true;
    }
  }

  public void setTextColor(int color) {
    if (paint.getColor() != color) {
      paint.setColor(color);
      textInvalidate = true;
    }
  }

  public String getText() {
    return text == null ? "" : text;
  }

  public void setText(String text) {
    if (this.text == null || !this.text.equals(text)) {
      this.text = text;
      textInvalidate = true;
      // The width is updated right away from the current paint metrics; without autowidth
      // getTextWidth returns the current width unchanged.
      setWidth(getTextWidth());
    }
  }

  private void resolveImage() {

    // Empty or null text is drawn as a single space, and the same 100-character limit as
    // getTextWidth applies.
    final String text = TextUtils.isEmpty(this.text) ? " "
        : ((cursor != null || this.text.length() <= TEXT_MAX_LENGTH)
            ? this.text
            : this.text.substring(0, TEXT_MAX_LENGTH - 2) + "\u2026");

    Rect textRowBounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), textRowBounds);

    float textHeight = paint.descent() - paint.ascent();

    // Text height plus a padding fraction of it, rounded; for example, textHeight 30 with padding
    // 0.4 gives (int)(12 + 0.5 + 30) = 42 px.
    int bitmapHeight = (int) (padding * textHeight + 0.5f + textHeight);

    int bitmapWidth;
    if (textAutowidth && !textRowBounds.isEmpty()) {
      // Scales the text's pixel width by bitmapHeight/textHeight and adds 2 px; for example, width
      // 100 with 42/30 gives 140 + 2 = 142.
      bitmapWidth = Math.max(textRowBounds.width(),
          (int) (textRowBounds.width() * bitmapHeight / textHeight + 0.5f)) + 2;
      setWidth(textRowBounds.width() * getHeight() / textHeight);
    } else {
      // Without autowidth, the bitmap keeps the control's aspect ratio at the padded height.
      bitmapWidth = (int) (getWidth() * bitmapHeight / getHeight() + 0.5f);
    }

    // Each dimension is at least 1 px, so createBitmap never receives zero.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bitmapWidth), Math.max(1, bitmapHeight), Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(bitmap);

    canvas.drawColor(backgroundColor);

    // -ascent puts the top of the glyphs at 0, and half the padding is added to center the line
    // vertically.
    float offsetH = -paint.ascent() + (bitmapHeight - textHeight) / 2f;

    // text wider than the box while editing: shift it left so its end stays next to the cursor
    if (cursor != null && bitmapWidth < textRowBounds.width()) {

      // The offset is negative, so only the tail of the text is visible and the cursor is pinned
      // to the right edge.
      int offsetW = bitmapWidth - textRowBounds.width();

      canvas.drawText(text, offsetW, offsetH, paint);
      cursorX = getWidth();

    } else if (isCentered) {
      float offsetW = (bitmapWidth - textRowBounds.width()) / 2f;

      canvas.drawText(text, offsetW, offsetH, paint);

      // Converts the pixel position of the text's end into a fraction of the bitmap width, then
      // into control units.
      cursorX = getWidth() * ((textRowBounds.width() + offsetW) / bitmapWidth);
    } else {

      canvas.drawText(text, 0, offsetH, paint);

      cursorX = getWidth() * ((float)textRowBounds.width() / bitmapWidth);
    }

    sharedTexture.setBitmap(bitmap, true);

    // Runs on the rendering thread, after the bitmap is handed over.
    setWidth(getTextWidth());

    if (cursor != null) {
      cursor.setX(getRightText());
    }

  }

  private float getRightText() {
    // Leaves a 0.1-unit gap between the text's end and the cursor.
    return getX() + cursorX + 0.1f;
  }

  public void setBackgroundColor(int color) {
    // Always triggers a re-render, even when the color is unchanged.
    backgroundColor = color;
    textInvalidate = true;
  }

  public void setCursorColor(int color) {
    cursorColor = color;

    if (cursor != null) {
      if (cursorColor != Color.TRANSPARENT) {
        cursor.setVisible(true);
        cursor.setColor(color);
      } else {
        cursor.setVisible(false);
      }
    }

  }

  public void backspace() {
    if (!TextUtils.isEmpty(text)) {
      // Removes the last char; null or empty text is left alone.
      text = text.substring(0, text.length() - 1);
      textInvalidate = true;
    }
  }

  public void setGravityCenter() {
    if (!isCentered) {
      isCentered = true;
      textInvalidate = true;
    }
  }

  /**
   * With autowidth, converts the text's pixel width into control units by the ratio of control
   * height to text height; for example, 150 px wide text with textHeight 30 and height 2 gives 10.
   * Empty text keeps the current width.
   */
  public float getTextWidth() {
    float width = getWidth();
    if (textAutowidth) {

      String text = TextUtils.isEmpty(this.text)
          ? ""
          : ((cursor != null || this.text.length() <= TEXT_MAX_LENGTH)
          ? this.text
          : this.text.substring(0, TEXT_MAX_LENGTH - 2) + "\u2026");

      Rect textRowBounds = new Rect();
      paint.getTextBounds(text, 0, text.length(), textRowBounds);

      if (!textRowBounds.isEmpty()) {
        float textHeight = paint.descent() - paint.ascent();

        width = textRowBounds.width() * getHeight() / textHeight;
      }
    }
    return width;
  }

  public void setTextAutowidth(boolean textAutowidth) {
    // This does not mark the text dirty, so it applies from the next render or setText.
    this.textAutowidth = textAutowidth;
  }

}
