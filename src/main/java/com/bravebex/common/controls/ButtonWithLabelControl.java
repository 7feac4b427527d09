/*
 * Draws a button image and a text label as two quads in one mesh, with the image in texture slot 0
 * and the rendered text in slot 1. updateSize places both quads through ControlLabelBounds
 * according to labelLocation, then fits the text to the label width. Text, color and layout
 * changes raise textInvalidate. The next visible onUpdate then paints the text into a bitmap on a
 * new thread and uploads it to the text texture. focus and unfocus swap slot 0 between the active
 * and normal textures. The synchronized methods serialize access to text, minimisedText and the
 * text texture across these threads.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.Mesh;

/**
 * Button which could have a label beside the bitmap of the button
 */
public class ButtonWithLabelControl extends MeshControl
{
    // u, v, texture index
    private static final float[] UV_COORDS = new float[]{
                //Button mesh
                0, 0, 0,
                0, 1, 0,
                1, 0, 0,
                1, 1, 0,
                //Label mesh
                0, 0, 1,
                0, 1, 1,
                1, 0, 1,
                1, 1, 1
        };

    /**
     * Indices 0–3 address the image quad and 4–7 the label quad. Vertices 3 and 4 are repeated
     * between them so that, drawn as one strip, the join adds only zero-area triangles.
     */
    private static final short[] INDICES = new short[]{0, 1, 2, 3, 3, 4, 4, 5, 6, 7};

    /**
     * -1000 marks label bounds as not yet computed; correctTextLength tests for values below -999
     * and does nothing until updateSize has run.
     */
    private float labelLeft = -1000;
    private float labelRight = -1000;

    private SharedTexture normalTexture = null;
    private SharedTexture activeTexture = null;
    private SharedTexture textTexture = null;

    @Nullable
    private Thread thread = null;
    private Mesh mesh = new Mesh();

    /**
     * Zero textWidth makes resolveImage size the text bitmap from the whole control width instead.
     */
    private float textPadding = 0;  // distance between button and label
    private float textWidth = 0;
    private float textHeight = 1;
    private float imageWidth = 0;
    private float imageHeight = 0;
    private int textColor = Color.WHITE;
    private int backgroundColor = 0;
    private String text = "";
    private boolean textMinimisationNeeded = false;
    private String minimisedText = "";
    private boolean textInvalidate = false;
    /**
     * Texture pixels per layout unit: a textHeight of 1 at resolution 32 yields a 32-pixel-high
     * text bitmap and a 32-pixel font.
     */
    private float resolution = 32;
    private byte labelLocation = LabelLocation.ON_BOTTOM;

    private final TextPaint paint = new TextPaint();

    public ButtonWithLabelControl() {

        paint.setAntiAlias(true);
    }

    @Override
    public void init() {
        super.init();
        textTexture = new SharedTexture();
        // Slot 1 matches the third UV component of 1 given to the label vertices.
        mesh.setSharedTexture(1, textTexture);
        setMesh(mesh);
    }

    @Override
    public synchronized void dismiss() {
        if(normalTexture != null) {
            normalTexture.deleteTexture();
            normalTexture = null;
        }

        if(activeTexture != null) {
            activeTexture.deleteTexture();
            activeTexture = null;
        }

        if(textTexture != null) {
            textTexture.deleteTexture();
            textTexture = null;
        }

        // Detaches the mesh from the textures that were just deleted, including the text texture
        // in slot 1.
        mesh.setSharedTexture(null);
        mesh.setSharedTexture(1, null);

        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();

        float width = getWidth();
        float height = getHeight();

        ControlLabelBounds verticalBounds;
        ControlLabelBounds horizontalBounds;
        // Left or right placement splits the width between image, padding and label and centers
        // both vertically. Top or bottom placement splits the height and centers horizontally. The
        // boolean picks which side the label takes.
        if (labelLocation == LabelLocation.ON_LEFT || labelLocation == LabelLocation.ON_RIGHT) {
            horizontalBounds = ControlLabelBounds.getBounds(width, imageWidth, textWidth, textPadding, labelLocation == LabelLocation.ON_RIGHT);
            verticalBounds = ControlLabelBounds.getCenteredBounds(height, imageHeight, textHeight);
        } else {
            verticalBounds = ControlLabelBounds.getBounds(height, imageHeight, textHeight, textPadding, labelLocation == LabelLocation.ON_BOTTOM);
            horizontalBounds = ControlLabelBounds.getCenteredBounds(width, imageWidth, textWidth);
        }

        float imageLeft = horizontalBounds.getControlStart();
        float imageRight = horizontalBounds.getControlEnd();
        labelLeft = horizontalBounds.getLabelStart();
        labelRight = horizontalBounds.getLabelEnd();

        float imageTop = verticalBounds.getControlStart();
        float imageBottom = verticalBounds.getControlEnd();
        float labelTop = verticalBounds.getLabelStart();
        float labelBottom = verticalBounds.getLabelEnd();

        // Each quad lists its corners as top-left, bottom-left, top-right, bottom-right, in the
        // same order as UV_COORDS.
        mesh.setVertices(new float[]{
                imageLeft, imageTop, 0,
                imageLeft, imageBottom, 0,
                imageRight, imageTop, 0,
                imageRight, imageBottom, 0,

                labelLeft, labelTop, 0,
                labelLeft, labelBottom, 0,
                labelRight, labelTop, 0,
                labelRight, labelBottom, 0
        });

        // Three UV values per vertex because the third one selects the texture slot.
        mesh.setUvSize(3);
        mesh.setUV(UV_COORDS);
        mesh.setIndices(INDICES);

        // Must run after labelLeft and labelRight are set above, since the ellipsizing width comes
        // from them.
        correctTextLength();
    }

    /**
     * An overridden Control.onUpdate() event
     */
    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);

        // Updating Image if text is Invalidated
        if (textInvalidate && isVisible()) {
            // Cleared before the thread starts so the next frame does not launch a second render.
            // A change made during rendering sets it again. While invisible, the flag waits until
            // the control is shown.
            textInvalidate = false;

            // Every invalidation starts a fresh thread; resolveImage is synchronized, so
            // overlapping renders run one after another.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resolveImage();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void focus() {

        super.focus();

        // Falls back to the normal texture when no active image was supplied.
        mesh.setSharedTexture(0, activeTexture != null? activeTexture : normalTexture);
    }

    @Override
    public void unfocus() {

        super.unfocus();
        mesh.setSharedTexture(0, normalTexture);
    }

    public void setImageBitmap(@NonNull Bitmap bitmapNormal, Bitmap bitmapActive) {
        setImageBitmap(bitmapNormal, bitmapActive, true);
    }

    /**
     * Deletes any previous textures first. A null active bitmap leaves no active texture, and slot
     * 0 is bound according to the current focus.
     */
    public void setImageBitmap(@NonNull Bitmap bitmapNormal, Bitmap bitmapActive, boolean recycleBitmaps) {
        if(this.normalTexture != null) {
            this.normalTexture.deleteTexture();
            this.normalTexture = null;
        }

        this.normalTexture = new SharedTexture();
        this.normalTexture.setBitmap(bitmapNormal, recycleBitmaps);

        if(this.activeTexture != null) {
            this.activeTexture.deleteTexture();
            this.activeTexture = null;
        }

        if(bitmapActive != null) {
            this.activeTexture = new SharedTexture();
            this.activeTexture.setBitmap(bitmapActive, recycleBitmaps);
        }
        mesh.setSharedTexture(isFocused() && activeTexture != null? activeTexture : normalTexture);
    }

    /**
     * Unlike setImageBitmap, this does not delete the textures it replaces. The textures passed in
     * are still deleted by dismiss.
     */
    public void setSharedTexture(@NonNull SharedTexture normalTexture, @Nullable SharedTexture activeTexture) {

        this.activeTexture = activeTexture;
        this.normalTexture = normalTexture;

        mesh.setSharedTexture(isFocused() && activeTexture != null? activeTexture : normalTexture);
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextSize(float width, float height) {
        setTextWidth(width);
        setTextHeight(height);
    }

    public void setTextWidth(float width) {
        if(this.textWidth != width){
            this.textWidth = width;
            invalidateSize();
        }
    }

    public void setTextHeight(float height) {
        if(this.textHeight != height){
            this.textHeight = height;
            invalidateSize();
        }
    }

    public void setImageSize(float width, float height) {
        setImageWidth(width);
        setImageHeight(height);
    }

    public void setImageWidth(float width) {
        if(this.imageWidth != width) {
            this.imageWidth = width;
            invalidateSize();
        }
    }

    public void setImageHeight(float height) {
        if(this.imageHeight != height) {
            this.imageHeight = height;
            invalidateSize();
        }
    }

    public float getTextPadding() {
        return textPadding;
    }

    public void setTextPadding(float textPadding) {
        if(this.textPadding != textPadding) {
            this.textPadding = textPadding;
            invalidateSize();
        }
    }

    /**
     * Changing resolution reruns layout, which re-ellipsizes the text and schedules a redraw at
     * the new pixel density.
     */
    public void setResolution(float resolution) {

        if(this.resolution != resolution) {
            this.resolution = resolution;
            invalidateSize();
        }
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Color affects only the painted bitmap, so no layout pass is requested.
     */
    public void setTextColor(int color) {
        this.textColor = color;
        textInvalidate = true;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        textInvalidate = true;
    }


    public String getText() {
        return text;
    }

    /**
     * If layout has not run yet, correctTextLength returns early; the flag set here still triggers
     * a render of the full text.
     */
    public synchronized void setText(String text) {

        this.text = text;
        correctTextLength();

        textInvalidate = true;
    }

    public byte getLabelLocation() {
        return labelLocation;
    }

    /**
     * @param location ON_LEFT, ON_RIGHT, ON_TOP or ON_BOTTOM
     */
    public void setLabelLocation(byte location) {
        // Only the four LabelLocation constants are accepted; any other byte throws.
        switch (location){
            case LabelLocation.ON_LEFT:
            case LabelLocation.ON_RIGHT:
            case LabelLocation.ON_TOP:
            case LabelLocation.ON_BOTTOM: {
                labelLocation = location;
                break;
            }
            default: {
                throw new IllegalArgumentException("labelLocation isn't correct.\nValid values are ON_LEFT, ON_RIGHT, ON_TOP or ON_BOTTOM");
            }
        }
    }

    /**
     * Truncates text with an ending ellipsis to fit the label width in pixels. With textHeight 1,
     * resolution 32 and a label 2 units wide, the font is 32 px and the available width 64 px.
     * textMinimisationNeeded records whether truncation changed the string.
     */
    private synchronized void correctTextLength() {
        // label bounds are not computed yet
        if (labelLeft < -999 && labelRight < -999) {
            return;
        }

        int textScale = (int) (textHeight * resolution + 0.5f);

        paint.setTextSize(textScale);

        float textWidth = (labelRight - labelLeft) * this.resolution;

        minimisedText = TextUtils.isEmpty(text) ?
                "" :
                TextUtils.ellipsize(text, paint, textWidth, TextUtils.TruncateAt.END).toString();
        textMinimisationNeeded = !TextUtils.equals(text, minimisedText);
        textInvalidate = true;
    }

    private synchronized void resolveImage() {

        // Null once dismiss has run, so a render still pending then does nothing.
        if(textTexture != null) {

            // Empty or null text clears the label texture instead of drawing a blank bitmap.
            if (TextUtils.isEmpty(text)) {
                textTexture.setBitmap(null);
            }else{

                String renderingText = textMinimisationNeeded ? minimisedText : text;
                // The bitmap width comes from textWidth or the control width, not from the label
                // bounds used for ellipsizing. Width 3 at resolution 32 gives 96 px.
                float currentWidth = textWidth <= 0? getWidth() : textWidth;

                int textureWidth = (int)(currentWidth * resolution + 0.5f);
                int textureHeight = (int)(textHeight * resolution + 0.5f);

                paint.setTextSize(textureHeight);

                final Rect textRowBounds = new Rect();
                paint.getTextBounds(renderingText, 0, renderingText.length(), textRowBounds);

                paint.setColor(textColor);
                float realTextHeight = paint.descent() - paint.ascent();

                // Bitmap.createBitmap rejects zero sizes, so each dimension is clamped to at least
                // 1.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, textureWidth), Math.max(1, textureHeight), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);
                // Subtracting ascent puts the top of the font box at 0, and half the leftover
                // height centers it. With height 32, ascent -24 and descent 6, the box is 30 high
                // and the baseline falls at 25.
                float textPosY = -paint.ascent() + (textureHeight - realTextHeight) / 2;
                float textPosX;
                // A label on the left is right-aligned toward the button, one on the right is
                // left-aligned, and top or bottom labels are centered.
                if (labelLocation == LabelLocation.ON_LEFT) {
                    textPosX = textureWidth - textRowBounds.width();
                } else if (labelLocation == LabelLocation.ON_RIGHT) {
                    textPosX = 0;
                } else {
                    textPosX = (textureWidth - textRowBounds.width()) / 2f;
                }

                canvas.drawText(renderingText, textPosX, textPosY, paint);

                // The second argument is the same recycle flag that setImageBitmap forwards.
                textTexture.setBitmap(bitmap, true);
            }
        }
    }
}
