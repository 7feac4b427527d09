/*
 * A mesh control that draws an image quad and a text label quad in one mesh, with the image in
 * texture slot 0 and the label bitmap in slot 1. updateSize places both quads for the chosen label
 * side and then ellipsizes the text to the label width. Setting the text or re-ellipsizing raises
 * a flag, and onUpdate then renders the label on a new thread while the control is visible. Text
 * state, the label texture and the ellipsized text are read and written in methods synchronized on
 * the control, because rendering runs off the drawing thread.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.Mesh;

public class ImageWithLabelControl extends MeshControl {
    // u, v, texture index
    private static final float[] UV_COORDS = {
            0f, 0f, 0f,
            0f, 1f, 0f,
            1f, 0f, 0f,
            1f, 1f, 0f,
            // label
            0f, 0f, 1f,
            0f, 1f, 1f,
            1f, 0f, 1f,
            1f, 1f, 1f,
    };

    /**
     * Repeating 3 and 4 links the image quad to the label quad in one index list; the triangles
     * that contain a repeated index have zero area.
     */
    private static final short[] INDICES = {
            0, 1, 2, 3, // image
            3, 4, // transition to label
            4, 5, 6, 7, // label
    };

    /**
     * -1000 marks bounds that updateSize has not computed yet; correctTextLength does nothing
     * while both are below -999.
     */
    private float labelLeft = -1000;
    private float labelRight = -1000;

    private SharedTexture sharedTexture = null;
    private SharedTexture textTexture = null;
    private Thread thread = null;
    private Mesh mesh = new Mesh();

    /**
     * Sizes are in control units; resolution converts them to bitmap pixels.
     */
    private float textPadding = 0;
    /**
     * A value of 0 or less makes resolveImage size the label bitmap to the control width instead.
     */
    private float textWidth = 0f;
    private float textHeight = 1f;
    private float imageWidth = 0f;
    private float imageHeight = 0f;

    private int textColor = 0;
    private int backgroundColor = 0;
    private String text = "";

    /**
     * Set when ellipsizing shortened the text, so resolveImage draws minimisedText instead of
     * text.
     */
    private boolean textMinimisationNeeded = false;
    private String minimisedText = "";
    /**
     * Raised by setText and correctTextLength and cleared by onUpdate when it starts a render.
     */
    private boolean textInvalidate = false;
    private float resolution = 32;
    private byte labelLocation = LabelLocation.ON_BOTTOM;

    private final TextPaint paint = new TextPaint();

    public ImageWithLabelControl() {
        super();

        paint.setAntiAlias(true);
    }

    @Override
    public void init() {
        super.init();

        textTexture = new SharedTexture();
        // Slot 1 matches the texture index in rows 4 to 7 of UV_COORDS.
        mesh.setSharedTexture(1, textTexture);
        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        if (sharedTexture != null) {
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }

        // Locked because resolveImage runs on another thread, holds this lock and returns once
        // textTexture is null.
        synchronized (this) {
            if (textTexture != null) {
                textTexture.deleteTexture();
                textTexture = null;
            }
        }

        mesh.setSharedTexture(null);
        mesh.setSharedTexture(1, null);

        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();

        final float width = getWidth();
        final float height = getHeight();

        final float imageLeft;
        final float imageRight;
        final float imageUp;
        final float imageDown;
        final float labelUp;
        final float labelDown;

        // Side labels split the width between image, padding and label and centre both vertically;
        // top and bottom labels do the reverse.
        if (labelLocation == LabelLocation.ON_LEFT || labelLocation == LabelLocation.ON_RIGHT) {
            final ControlLabelBounds bounds = ControlLabelBounds
                    .getBounds(
                            width,
                            imageWidth,
                            textWidth,
                            textPadding,
                            labelLocation == LabelLocation.ON_RIGHT
                    );
            imageLeft = bounds.getControlStart();
            imageRight = bounds.getControlEnd();
            labelLeft = bounds.getLabelStart();
            labelRight = bounds.getLabelEnd();

            final ControlLabelBounds centeredBounds = ControlLabelBounds
                    .getCenteredBounds(
                            height,
                            imageHeight,
                            textHeight
                    );
            imageUp = centeredBounds.getControlStart();
            imageDown = centeredBounds.getControlEnd();
            labelUp = centeredBounds.getLabelStart();
            labelDown = centeredBounds.getLabelEnd();
        } else {
            final ControlLabelBounds centeredBounds = ControlLabelBounds
                    .getCenteredBounds(
                            width,
                            imageWidth,
                            textWidth
                    );
            imageLeft = centeredBounds.getControlStart();
            imageRight = centeredBounds.getControlEnd();
            labelLeft = centeredBounds.getLabelStart();
            labelRight = centeredBounds.getLabelEnd();

            final ControlLabelBounds bounds = ControlLabelBounds
                    .getBounds(
                            height,
                            imageHeight,
                            textHeight,
                            textPadding,
                            labelLocation == LabelLocation.ON_BOTTOM
                    );
            imageUp = bounds.getControlStart();
            imageDown = bounds.getControlEnd();
            labelUp = bounds.getLabelStart();
            labelDown = bounds.getLabelEnd();
        }

        // Vertex order matches the rows of UV_COORDS, so vertices 0 to 3 carry the image and 4 to
        // 7 the label.
        final float[] coords = {
                // image
                imageLeft, imageUp, 0, // 0
                imageLeft, imageDown, 0, // 1
                imageRight, imageUp, 0, // 2
                imageRight, imageDown, 0, // 3

                // label
                labelLeft, labelUp, 0, // 4
                labelLeft, labelDown, 0, // 5
                labelRight, labelUp, 0, // 6
                labelRight, labelDown, 0, // 7
        };

        mesh.setVertices(coords);
        mesh.setUvSize(3);
        mesh.setUV(UV_COORDS);
        mesh.setIndices(INDICES);

        // Runs after the label bounds are stored, so the text is ellipsized to the new label
        // width.
        correctTextLength();
    }

    @Override
    public void onUpdate(final long timeMs) {
        super.onUpdate(timeMs);

        // A hidden control keeps the flag raised and renders once it becomes visible.
        if (textInvalidate && isVisible()) {
            textInvalidate = false;

            // Each render runs on a new thread; resolveImage is synchronized, so overlapping
            // renders run one after another.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resolveImage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void setImageBitmap(final Bitmap bitmap) {
        setImageBitmap(bitmap, true);
    }

    /**
     * The previous owned image texture is deleted before the new one replaces it.
     */
    public void setImageBitmap(final Bitmap bitmap, final boolean needRecycle) {
        if (sharedTexture != null) {
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }

        sharedTexture = new SharedTexture();
        sharedTexture.setBitmap(bitmap, needRecycle);

        mesh.setSharedTexture(sharedTexture);
    }

    public void setSharedTexture(final SharedTexture sharedTexture) {
        mesh.setSharedTexture(sharedTexture);
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Does not raise textInvalidate; the new colour shows at the next re-render.
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    /**
     * Synchronized with resolveImage, so a render in progress never sees text and minimisedText
     * that disagree.
     */
    public synchronized void setText(final String text) {
        this.text = text;

        correctTextLength();
        textInvalidate = true;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextSize(final float textWidth, final float textHeight) {
        setTextWidth(textWidth);
        setTextHeight(textHeight);
    }

    public void setTextWidth(final float textWidth) {
        // invalidateSize is called only when the value actually changes; the same holds for the
        // other size setters below.
        if (this.textWidth != textWidth) {
            this.textWidth = textWidth;
            invalidateSize();
        }
    }

    public void setTextHeight(final float textHeight) {
        if (this.textHeight != textHeight) {
            this.textHeight = textHeight;
            invalidateSize();
        }
    }

    public void setImageSize(final float imageWidth, final float imageHeight) {
        setImageWidth(imageWidth);
        setImageHeight(imageHeight);
    }

    public void setImageWidth(final float imageWidth) {
        if (this.imageWidth != imageWidth) {
            this.imageWidth = imageWidth;
            invalidateSize();
        }
    }

    public void setImageHeight(final float imageHeight) {
        if (this.imageHeight != imageHeight) {
            this.imageHeight = imageHeight;
            invalidateSize();
        }
    }

    public float getTextPadding() {
        return textPadding;
    }

    public void setTextPadding(final float textPadding) {
        if (this.textPadding != textPadding) {
            this.textPadding = textPadding;
            invalidateSize();
        }
    }

    public void setResolution(final float resolution) {
        if (this.resolution != resolution) {
            this.resolution = resolution;
            invalidateSize();
        }
    }

    public byte getLabelLocation() {
        return labelLocation;
    }

    public void setLabelLocation(final byte labelLocation) {
        // Any value other than the four LabelLocation constants is rejected.
        if (labelLocation != LabelLocation.ON_LEFT
                && labelLocation != LabelLocation.ON_RIGHT
                && labelLocation != LabelLocation.ON_TOP
                && labelLocation != LabelLocation.ON_BOTTOM) {
            throw new IllegalArgumentException("labelLocation isn't correct.\nValid values are ON_LEFT, ON_RIGHT, ON_TOP or ON_BOTTOM");
        }
        // invalidateSize is not called here, so the new side takes effect at the next size update.
        this.labelLocation = labelLocation;
    }

    /**
     * Ellipsizes the text to the label width in pixels. For example, a label 4 units wide at
     * resolution 32 gives 128 px. A re-render is requested each time, since the bounds or
     * resolution may have changed.
     */
    private synchronized void correctTextLength() {
        // Before the first updateSize there is no label width to fit the text to.
        if (labelLeft < -999f && labelRight < -999f) return;

        // Adding 0.5 before truncating rounds to the nearest pixel: 0.7 units at resolution 32
        // gives 22.4 + 0.5 = 22.9, so 22 px.
        final int textHeightPx = (int) (textHeight * resolution + 0.5f);
        paint.setTextSize(textHeightPx);

        final float textWidthPx = (labelRight - labelLeft) * resolution;
        // Empty or null text becomes "", and ellipsizing is skipped.
        minimisedText = TextUtils.isEmpty(text) ? "" : TextUtils.ellipsize(text, paint, textWidthPx, TextUtils.TruncateAt.END).toString();
        textMinimisationNeeded = !TextUtils.equals(text, minimisedText);

        textInvalidate = true;
    }

    private synchronized void resolveImage() {
        // Does nothing after dismiss has deleted the label texture.
        if (textTexture == null) return;

        if (TextUtils.isEmpty(text)) {
            // Empty text clears the label bitmap instead of drawing one.
            textTexture.setBitmap(null);
        } else {
            final String t = textMinimisationNeeded ? minimisedText : text;
            final float controlWidth = textWidth <= 0 ? getWidth() : textWidth;
            final int textWidthPx = (int) (controlWidth * resolution + 0.5f);
            final int textHeightPx = (int) (textHeight * resolution + 0.5f);

            paint.setTextSize(textHeightPx);

            final Rect bounds = new Rect();
            paint.getTextBounds(t, 0, t.length(), bounds);

            paint.setColor(textColor);

            // This local is the font's line height in pixels and hides the textHeight field.
            final float textHeight = paint.descent() - paint.ascent();

            // Each dimension is at least 1 px, because Bitmap.createBitmap rejects a width or
            // height of zero.
            final Bitmap b = Bitmap.createBitmap(Math.max(1, textWidthPx), Math.max(1, textHeightPx), Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(b);

            canvas.drawColor(backgroundColor);

            // The baseline sits at -ascent, plus half the spare height, so the line is centred
            // vertically. With 32 px, ascent -30 and descent 8, the line is 38 px and the baseline
            // is 30 + (32 - 38) / 2 = 27.
            final float offsetH = -paint.ascent() + ((float) textHeightPx - textHeight) / 2f;
            final float offsetW;

            // A left label is right-aligned, a right label is left-aligned, and a top or bottom
            // label is centred horizontally.
            if (labelLocation == LabelLocation.ON_LEFT) {
                offsetW = textWidthPx - bounds.width();
            } else if (labelLocation == LabelLocation.ON_RIGHT) {
                offsetW = 0;
            } else {
                offsetW = ((float) textWidthPx - (float) bounds.width()) / 2f;
            }

            canvas.drawText(t, offsetW, offsetH, paint);

            // The true flag is the same needRecycle argument that setImageBitmap passes for a
            // bitmap the control no longer needs.
            textTexture.setBitmap(b, true);
        }
    }
}
