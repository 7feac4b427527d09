/*
 * Draws an image sprite and a text label as one mesh of two quads, with the label's bitmap texture
 * in mesh slot 0 and the sprite's texture in slot 1. updateSize places both through
 * ControlLabelBounds according to labelLocation, builds the vertex, UV and index arrays, then fits
 * the text to the label width in correctTextLength. That sets textInvalidate, and the next
 * onUpdate while visible starts a thread that runs resolveImage to paint the text into a bitmap
 * for textTexture. correctTextLength and resolveImage are synchronized on the control, so they
 * never share paint or the fitted text at the same time. init must run first, because resolveImage
 * does nothing while textTexture is null.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.engine.Mesh;

public class SpriteWithLabelControl extends MeshControl {
    // sprite
    private Sprite sprite = null;

    // text's SharedTexture
    private SharedTexture textTexture = null;
    private Thread thread = null;

    // mesh of the label and the sprite
    private Mesh mesh = new Mesh();

    // text's padding and size
    private float textPadding = 0f;
    /**
     * A width of zero or less makes resolveImage fall back to the control's width; sizes are in
     * display units.
     */
    private float textWidth = 0f;
    private float textHeight = 1f;
    private float imageWidth = 0f;
    private float imageHeight = 0f;

    // color
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.TRANSPARENT;

    // text
    private String text = "";

    // whether minimisation of text need
    private boolean textMinimisationNeeded = false;

    // minimised text
    private String minimisedText = "";

    // text resolve invalidation
    private boolean textInvalidate = false;

    // resolution of texture in pixel per DisplayUnit
    private float resolution = 32f;

    // label's layout: 0 - ON_LEFT, 1 - ON_RIGHT, 2 and 3 - above or below the image
    private byte labelLocation = LabelLocation.ON_BOTTOM;

    // positions of label inside control, be set in updateSize
    private float labelLeft = -1000;
    private float labelRight = -1000;

    // paint for text measurement and rendering
    private final TextPaint paint = new TextPaint();

    public SpriteWithLabelControl() {
        super();
        paint.setAntiAlias(true);
    }

    @Override
    public void init() {
        super.init();

        // creation and initialization of SharedTexture
        textTexture = new SharedTexture();
        // Slot 0 holds the label texture; setSprite fills slot 1.
        mesh.setSharedTexture(0, textTexture);

        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        // Deletes the label texture and detaches both textures from the mesh before the base class
        // is dismissed.
        sprite = null;
        if(textTexture != null) {
            textTexture.deleteTexture();
            textTexture = null;
        }
        mesh.setSharedTexture(null);
        mesh.setSharedTexture(1, null);

        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();

        // Without a sprite the whole geometry is cleared, so the label is not drawn either.
        if (sprite != null) {
            float controlWidth = getWidth();
            float controlHeight = getHeight();

            ControlLabelBounds horizontalBounds;
            ControlLabelBounds verticalBounds;

            // The axis along which label and image sit uses getBounds, with the flag true when the
            // label is on the far side; the other axis uses getCenteredBounds.
            if (labelLocation == LabelLocation.ON_LEFT || labelLocation == LabelLocation.ON_RIGHT) {
                // label beside the image
                horizontalBounds = ControlLabelBounds.getBounds(controlWidth, imageWidth, textWidth, textPadding, labelLocation == LabelLocation.ON_RIGHT);
                verticalBounds = ControlLabelBounds.getCenteredBounds(controlHeight, imageHeight, textHeight);
            } else {
                // label above or below the image
                verticalBounds = ControlLabelBounds.getBounds(controlHeight, imageHeight, textHeight, textPadding, labelLocation == LabelLocation.ON_BOTTOM);
                horizontalBounds = ControlLabelBounds.getCenteredBounds(controlWidth, imageWidth, textWidth);
            }

            float textureX = horizontalBounds.getControlStart();
            float textureRight = horizontalBounds.getControlEnd();

            // Kept in fields because correctTextLength reads the label width from them.
            labelLeft = horizontalBounds.getLabelStart();
            labelRight = horizontalBounds.getLabelEnd();

            float textureY = verticalBounds.getControlStart();
            float textureBottom = verticalBounds.getControlEnd();
            float labelTop = verticalBounds.getLabelStart();
            float labelBottom = verticalBounds.getLabelEnd();

            sprite.setSize(textureRight - textureX, textureBottom - textureY);

            // Eight vertices of three floats: the first four are the label corners in strip order
            // (left-top, left-bottom, right-top, right-bottom), and the four zeroed ones are
            // filled by the sprite from float index 12 at the image's origin.
            float vertices[] = {
                    labelLeft,  labelTop,    0.0f,
                    labelLeft,  labelBottom, 0.0f,
                    labelRight, labelTop,    0.0f,
                    labelRight, labelBottom, 0.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f
            };

            sprite.getVertices(vertices, 12, textureX, textureY);

            mesh.setVertices(vertices);
            // The third UV component is 0 on the label vertices and 1 on the sprite vertices,
            // matching the texture slots set in init and setSprite.
            mesh.setUvSize(3);
            float uvs[] = {
                    0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f,
                    1.0f, 0.0f, 0.0f,
                    1.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 1.0f,
                    0.0f, 1.0f, 1.0f,
                    1.0f, 0.0f, 1.0f,
                    1.0f, 1.0f, 1.0f
            };
            sprite.getUV(uvs, 12, 3);
            mesh.setUV(uvs);
            // Read as a triangle strip, the doubled 3 and 4 give zero-area triangles such as
            // (2,3,3) and (3,4,4), joining the label quad 0-3 and the sprite quad 4-7 into one
            // draw.
            mesh.setIndices(new short[]{
                    0, 1, 2,
                    3, 3,
                    4, 4,
                    5, 6, 7
            });
            // The label width may have changed, so the text is fitted again.
            correctTextLength();
        } else {
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);
        }
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
        // The flag is cleared before the thread starts; while the control is hidden the request
        // stays pending.
        if (textInvalidate && isVisible()) {
            textInvalidate = false;

            // the text bitmap is rendered off the update thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        resolveImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextSize(float textWidth, float textHeight) {
        setTextWidth(textWidth);
        setTextHeight(textHeight);
    }

    /**
     * Size setters only invalidate when the value actually changes.
     */
    public void setTextWidth(float textWidth) {
        if (this.textWidth != textWidth) {
            this.textWidth = textWidth;
            invalidateSize();
        }
    }

    public void setTextHeight(float textHeight) {
        if (this.textHeight != textHeight) {
            this.textHeight = textHeight;
            invalidateSize();
        }
    }

    public void setImageSize(float imageWidth, float imageHeight) {
        setImageWidth(imageWidth);
        setImageHeight(imageHeight);
    }

    public void setImageWidth(float imageWidth) {
        if (this.imageWidth != imageWidth) {
            this.imageWidth = imageWidth;
            invalidateSize();
        }
    }

    public void setImageHeight(float imageHeight) {
        if (this.imageHeight != imageHeight) {
            this.imageHeight = imageHeight;
            invalidateSize();
        }
    }

    public float getTextPadding() {
        return textPadding;
    }

    public void setTextPadding(float textPadding) {
        if (this.textPadding != textPadding) {
            this.textPadding = textPadding;
            invalidateSize();
        }
    }

    /**
     * Pixels per display unit, which sets both the font size and the bitmap size.
     */
    public void setResolution(float resolution) {
        if (this.resolution != resolution) {
            this.resolution = resolution;
            invalidateSize();
        }
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Colour setters do not request a re-render; the new colour appears at the next render
     * triggered by text or layout.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    /**
     * The re-render is requested here even when correctTextLength returns early before layout.
     */
    public void setText(String text) {
        this.text = text;
        correctTextLength();
        textInvalidate = true;
    }

    /**
     * Attaches the sprite's texture to slot 1 and rebuilds the geometry at once.
     */
    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
        mesh.setSharedTexture(1, sprite == null ? null : sprite.getSharedTexture());
        updateSize();
    }

    public byte getLabelLocation() {
        return labelLocation;
    }

    /**
     * Does not invalidate the size; the new layout applies at the next updateSize.
     */
    public void setLabelLocation(byte labelLocation) {
        if (labelLocation == LabelLocation.ON_LEFT
                || labelLocation == LabelLocation.ON_RIGHT
                || labelLocation == LabelLocation.ON_TOP
                || labelLocation == LabelLocation.ON_BOTTOM) {
            this.labelLocation = labelLocation;
        } else {
            throw new IllegalArgumentException("labelLocation isn't correct.\nValid values are ON_LEFT, ON_RIGHT, ON_TOP or ON_BOTTOM");
        }
    }

    /**
     * Example: textHeight 0.5 at resolution 32 gives a 16 px font; a label 3 units wide gives 96
     * px, and text wider than that is cut at the end with an ellipsis.
     */
    private synchronized void correctTextLength() {
        if (labelLeft < -999 && labelRight < -999) {
            return;
        }
        int textSize = (int) (textHeight * resolution + 0.5f);
        paint.setTextSize(textSize);
        final float labelWidth = (labelRight - labelLeft) * resolution;

        minimisedText = TextUtils.isEmpty(text) ? "" : TextUtils.ellipsize(text, paint, labelWidth, TextUtils.TruncateAt.END).toString();
        // True only when ellipsize shortened the text.
        textMinimisationNeeded = !TextUtils.equals(text, minimisedText);
        // The label size, resolution or fitted text may have changed, so a re-render is requested.
        textInvalidate = true;
    }

    private synchronized void resolveImage() {
        if (textTexture == null) {
            return;
        }

        // Empty text clears the bitmap instead of drawing an empty one.
        if (TextUtils.isEmpty(text)) {
            textTexture.setBitmap(null);
            return;
        }

        final String resolvingText = textMinimisationNeeded ? minimisedText : text;
        final float textWidth = this.textWidth <= 0 ? getWidth() : this.textWidth;

        // Example: textWidth 3 and textHeight 0.5 at resolution 32 give a 96 by 16 bitmap;
        // Math.max keeps at least 1 by 1 when a size rounds to zero.
        int labelWidth = (int) (resolution * textWidth + 0.5f);
        int labelHeight = (int) (textHeight * resolution + 0.5f);
        paint.setTextSize(labelHeight);

        final Rect rtext = new Rect();
        paint.getTextBounds(resolvingText, 0, resolvingText.length(), rtext);

        paint.setColor(textColor);

        // Line height from ascent to descent; the baseline is then placed so the line is centred
        // vertically, for example ascent -15, descent 4, height 16 give top = 15 + (16 - 19) / 2 =
        // 13.5.
        final float textH = paint.descent() - paint.ascent();
        final Bitmap textImage = Bitmap.createBitmap(
                Math.max(1, labelWidth),
                Math.max(1, labelHeight),
                Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(textImage);
        canvas.drawColor(backgroundColor);

        final float top = -paint.ascent() + (labelHeight - textH) / 2f;
        final float left;
        // Text on the left of the image is right-aligned toward it, text on the right is
        // left-aligned, and text above or below is centred, using the measured ink width.
        if (labelLocation == LabelLocation.ON_LEFT) {
            left = (float) labelWidth - rtext.width();
        } else if (labelLocation == LabelLocation.ON_RIGHT) {
            left = 0;
        } else {
            left = (labelWidth - rtext.width()) / 2f;
        }
        canvas.drawText(resolvingText, left, top, paint);

        textTexture.setBitmap(textImage, true);
    }
}
