/*
 * Describes one image region inside an atlas texture and computes quad data for it. getUV gives
 * normalized texture coordinates and getVertices gives positions scaled to the drawn size. Both
 * take into account trimming, where spriteSourceSize sits inside spriteSize, and fractional
 * clipping from each edge. Both also set the visible flag that isVisible combines with its size
 * and clipping checks, so call one of them before isVisible. The corner order is top-left,
 * bottom-left, top-right, bottom-right.
 */
package com.bravebex.common.components;

import android.graphics.Rect;
import android.graphics.RectF;

public class Sprite {
    protected ImmutableSharedTexture sharedTexture = null;
    /**
     * frame is the pixel region in the atlas and size is the drawn size. clipping holds fractions
     * of spriteSize cut from each edge. spriteSize is the untrimmed size, spriteSourceSize is the
     * trimmed part's rectangle within it, and imageSize is the whole atlas.
     */
    protected Rect frame = new Rect();
    protected RectF size = new RectF(0, 0, 1, 1);
    protected RectF clipping = new RectF(0, 0, 0, 0);
    protected Rect spriteSize = new Rect();
    protected Rect spriteSourceSize = new Rect();
    protected Rect imageSize = new Rect();
    protected String key = null;

    protected boolean isFitXY = true;
    protected boolean visible = false;

    public Sprite(ImmutableSharedTexture sharedTexture) {
        this.sharedTexture = sharedTexture;
    }

    public Sprite(SharedTexture sharedTexture) {
        this.sharedTexture = new ImmutableSharedTexture(sharedTexture);
    }

    public Sprite(Sprite sprite) {
        sharedTexture = sprite.sharedTexture;
        // The rectangles are copied, so edits do not reach the source sprite, but the texture
        // wrapper is shared. Clipping and visible are not copied and start at their defaults.
        frame = new Rect(sprite.frame);
        size = new RectF(sprite.size);
        spriteSize = new Rect(sprite.spriteSize);
        spriteSourceSize = new Rect(sprite.spriteSourceSize);
        imageSize = new Rect(sprite.imageSize);
        isFitXY = sprite.isFitXY;
        key = sprite.key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFrame(int x, int y, int w, int h) {
        // Width and height become right and bottom; for example, x 10 and w 20 give right 30.
        frame.set(x, y, x + w, y + h);
    }

    public void setSize(float w, float h) {
        size.set(0.0f, 0.0f, w, h);
    }

    public void setSpriteSize(int w, int h) {
        spriteSize.set(0, 0, w, h);
    }

    public void setSourceSize(int x, int y, int w, int h) {
        spriteSourceSize.set(x, y, x + w, y + h);
    }

    public double getK() {
        // Width over height, so 200 by 100 gives 2.0. A zero height follows double division and
        // gives Infinity or NaN.
        return (double) spriteSize.width() / (double) spriteSize.height();
    }

    public int getTextureId() {
        return sharedTexture == null ? -1 : sharedTexture.getTextureId();
    }

    public ImmutableSharedTexture getSharedTexture() {
        return sharedTexture;
    }

    public float[] getUV() {
        float[] buffer = new float[8];
        // Returns null when the clipped region is empty.
        return getUV(buffer, 0) ? buffer : null;
    }

    public boolean getUV(float[] buffer, int offset) {
        return getUV(buffer, offset, 2);
    }

    /**
     * shift is the stride in floats between corners. The default of 2 packs them tightly, and the
     * buffer needs room up to offset + 3 * shift + 1.
     */
    public boolean getUV(float[] buffer, int offset, int shift) {
        // An empty trim rectangle means untrimmed, so it is filled with the full sprite size; this
        // changes the field.
        if (spriteSourceSize.isEmpty()) spriteSourceSize.set(spriteSize);

        float clipLeft = spriteSize.width() * clipping.left;
        float clipRight = spriteSize.width() * clipping.right;
        float clipTop = spriteSize.height() * clipping.top;
        float clipBottom = spriteSize.height() * clipping.bottom;

        // Clipping only cuts into the frame once it exceeds the trimmed margin. Example:
        // spriteSize width 100, trim x 10 width 80, frame left 200 and clipping.left 0.25 give clipLeft
        // 25 and left max(200, 215) = 215.
        float left = Math.max(frame.left, frame.left - spriteSourceSize.left + clipLeft);
        float top = Math.max(frame.top, frame.top - spriteSourceSize.top + clipTop);
        // Mirrors left: the right trim margin is spriteSize.right minus spriteSourceSize.right,
        // and clipping must exceed it before the frame shrinks.
        float right = Math.min(frame.right, frame.right + (spriteSize.right - spriteSourceSize.right) - clipRight);
        float bottom = Math.min(frame.bottom, frame.bottom + (spriteSize.bottom - spriteSourceSize.bottom) - clipBottom);

        visible = left < right && top < bottom;

        if (visible) {
            int i = offset;
            // Dividing by the atlas size normalizes the values, so a left edge of 215 in a
            // 1024-wide atlas gives about 0.21.
            buffer[i] = left / imageSize.width();
            buffer[i + 1] = top / imageSize.height();
            i += shift;
            buffer[i] = left / imageSize.width();
            buffer[i + 1] = bottom / imageSize.height();
            i += shift;
            buffer[i] = right / imageSize.width();
            buffer[i + 1] = top / imageSize.height();
            i += shift;
            buffer[i] = right / imageSize.width();
            buffer[i + 1] = bottom / imageSize.height();
            return true;
        }

        return false;
    }

    public float[] getVertices() {
        float[] buffer = new float[12];
        return getVertices(buffer, 0, 0f, 0f) ? buffer : null;
    }

    public boolean getVertices(float[] buffer, int offset) {
        return getVertices(buffer, offset, 0f, 0f);
    }

    public boolean getVertices(float[] buffer, int offset, float deltaX, float deltaY) {
        if (spriteSourceSize.isEmpty()) spriteSourceSize.set(spriteSize);

        // These are scale factors from sprite pixels to drawn size; size 2 by 1 over spriteSize
        // 200 by 100 gives 0.01 for both.
        double kx = size.width() / (double) spriteSize.width();
        double ky = size.height() / (double) spriteSize.height();

        float clipLeft = spriteSize.width() * clipping.left;
        float clipRight = spriteSize.width() * clipping.right;
        float clipTop = spriteSize.height() * clipping.top;
        float clipBottom = spriteSize.height() * clipping.bottom;

        float left, top, right, bottom;
        if (isFitXY) {
            left = (deltaX + (float) (Math.max(spriteSourceSize.left, clipLeft) * kx));
            top = (deltaY + (float) (Math.max(spriteSourceSize.top, clipTop) * ky));
            right = (deltaX + (float) (Math.min(spriteSourceSize.right, spriteSize.right - clipRight) * kx));
            bottom = (deltaY + (float) (Math.min(spriteSourceSize.bottom, spriteSize.bottom - clipBottom) * ky));
        } else {
            // Without FitXY, one uniform scale is used and the result is centred. Size 2 by 2 over
            // 200 by 100 gives kx 0.01 and ky 0.02. Taking k 0.01 makes the sprite 2 by 1, so dy
            // is 0.5 and dx is 0.
            double k = Math.min(kx, ky);

            left = (deltaX + (float) (Math.max(spriteSourceSize.left, clipLeft) * k));
            top = (deltaY + (float) (Math.max(spriteSourceSize.top, clipTop) * k));
            right = (deltaX + (float) (Math.min(spriteSourceSize.right, spriteSize.right - clipRight) * k));
            bottom = (deltaY + (float) (Math.min(spriteSourceSize.bottom, spriteSize.bottom - clipBottom) * k));

            float dx = (size.width() - ((float) (spriteSize.width() * k))) / 2f;
            float dy = (size.height() - ((float) (spriteSize.height() * k))) / 2f;

            left += dx;
            right += dx;
            top += dy;
            bottom += dy;
        }

        visible = left < right && top < bottom;

        if (visible) {
            buffer[offset] = left;
            buffer[offset + 1] = top;
            // Each corner takes three floats with z set to 0, so the buffer needs offset + 12
            // floats.
            buffer[offset + 2] = 0;
            buffer[offset + 3] = left;
            buffer[offset + 4] = bottom;
            buffer[offset + 5] = 0;
            buffer[offset + 6] = right;
            buffer[offset + 7] = top;
            buffer[offset + 8] = 0;
            buffer[offset + 9] = right;
            buffer[offset + 10] = bottom;
            buffer[offset + 11] = 0;
            return true;
        }

        return false;
    }

    public short[] getIndices() {
        return new short[]{0, 1, 2, 3};
    }

    public boolean getIndices(short[] buffer, int offset) {
        // Only this overload checks its arguments; it returns false instead of writing out of
        // bounds.
        if (buffer == null || offset < 0 || (offset + 4) > buffer.length) return false;

        buffer[offset] = 0;
        buffer[offset + 1] = 1;
        buffer[offset + 2] = 2;
        buffer[offset + 3] = 3;

        return true;
    }

    public void setImageSize(int w, int h) {
        imageSize.set(0, 0, w, h);
    }

    public void setFitXY(boolean fitXY) {
        isFitXY = fitXY;
    }

    public boolean isFitXY() {
        return isFitXY;
    }

    public boolean isVisible() {
        // Clipping that adds up to 1 or more on one axis hides the sprite, for example left 0.6
        // with right 0.4.
        return !size.isEmpty() && !(clipping.left + clipping.right >= 1.0f) && !(clipping.top + clipping.bottom >= 1.0f) && visible;
    }

    public void setClipping(float left, float top, float right, float bottom) {
        clipping.set(left, top, right, bottom);
    }

    public RectF getPaddings() {
        RectF paddings;

        // Paddings are trim margins as fractions of spriteSize. For 100 by 100 with a trim at x 10
        // and width 80, left and right are both 0.1. An untrimmed or empty sprite gives all zeros.
        if (!spriteSize.isEmpty() && !spriteSize.equals(spriteSourceSize)) {
            float w = spriteSize.width();
            float h = spriteSize.height();
            paddings = new RectF(
                    spriteSourceSize.left / w,
                    spriteSourceSize.top / h,
                    (spriteSize.right - spriteSourceSize.right) / w,
                    (spriteSize.bottom - spriteSourceSize.bottom) / h
            );
        } else {
            paddings = new RectF();
        }

        return paddings;
    }

    public boolean equalsTexture(Sprite sprite) {
        // True only when both sprites wrap the same underlying SharedTexture.
        return sprite != null && sharedTexture != null && sharedTexture.equalsTexture(sprite.sharedTexture);
    }
}
