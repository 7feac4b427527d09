/*
 * Keeps a pending bitmap until a texture id is requested. getTextureId then uploads the bitmap
 * through GLUtils, deletes any earlier texture first, and drops the bitmap, recycling it unless
 * told not to. Listener callbacks report when a bitmap arrives, when a texture is uploaded, and
 * when a texture is asked for but neither exists. The bitmap setters, getTextureId and
 * deleteTexture are synchronized on the instance. Calls that reach GLES need the thread that holds
 * the GL context.
 */
package com.bravebex.common.components;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.opengl.GLUtils;

public class SharedTexture {
    private Bitmap bitmap = null;
    private int textureId = -1;
    /**
     * Applies to the bitmap currently held; setBitmap(Bitmap) resets it to true each time.
     */
    private boolean needRecycle = true;

    private OnSharedTextureListener listener = null;

    /**
     * Keeps the last bitmap's size even after the upload clears the bitmap; only setBitmap(null)
     * sets it back to 0.
     */
    private int width = 0;
    private int height = 0;

    public synchronized void setBitmap(@Nullable Bitmap bitmap, boolean needRecycle) {
        setBitmap(bitmap);
        // Must come after the call, because setBitmap(bitmap) itself resets needRecycle to true.
        this.needRecycle = needRecycle;
    }

    public synchronized void setBitmap(@Nullable Bitmap bitmap) {
        try {
            // The outgoing bitmap is recycled only if it is flagged for recycling and is not
            // already recycled.
            if (needRecycle && this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.bitmap = bitmap;

        if (this.bitmap != null) {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();

            if (listener != null) listener.onBitmapLoaded(this);
        } else {
            width = 0;
            height = 0;
        }

        needRecycle = true;
    }

    public synchronized int getTextureId() {
        if (bitmap != null) {
            // Deleting first means that uploading a replacement bitmap does not leave the previous
            // GL texture behind.
            deleteTexture();

            if (!bitmap.isRecycled()) {
                try {
                    textureId = GLUtils.setTextureImage(bitmap);

                    if (needRecycle) {
                        bitmap.recycle();
                    }

                    if (listener != null) listener.onTextureLoaded(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The bitmap is cleared even when the upload throws. In that case textureId stays
                // -1, so later calls report onBitmapWaiting.
                bitmap = null;
            }
        } else if (textureId < 0) {
            // This fires on every call while there is no bitmap and no texture.
            if (listener != null) listener.onBitmapWaiting(this);
        }
        return textureId;
    }

    public void setTextureId(int textureId) {
        // Passing the current id does nothing. A different id deletes the old texture, and the new
        // id will later be deleted by deleteTexture.
        if (this.textureId != textureId) {
            deleteTexture();
            this.textureId = textureId;
        }
    }

    public synchronized void deleteTexture() {
        // -1 marks that no texture exists, so the GL delete is skipped.
        if (textureId != -1) {
            int[] list = {textureId};
            GLES20.glDeleteTextures(1, list, 0);
        }

        textureId = -1;
    }

    public OnSharedTextureListener getListener() {
        return listener;
    }

    public void setListener(OnSharedTextureListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public interface OnSharedTextureListener {
        void onBitmapWaiting(@NonNull SharedTexture sharedTexture);
        void onBitmapLoaded(@NonNull SharedTexture sharedTexture);
        void onTextureLoaded(@NonNull SharedTexture sharedTexture);
    }
}
