/*
 * Read-only view of another SharedTexture. The bitmap setters and deleteTexture only log an error
 * and change nothing. getTextureId forwards to the wrapped texture, so the lazy upload and its
 * listeners still run there. equalsTexture looks only at which texture is wrapped.
 */
package com.bravebex.common.components;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bravebex.common.utils.HLog;

public class ImmutableSharedTexture extends SharedTexture {

    private static final String TAG = ImmutableSharedTexture.class.getSimpleName();
    private final SharedTexture sharedTexture;

    public ImmutableSharedTexture(@NonNull SharedTexture sharedTexture) {
        super();
        this.sharedTexture = sharedTexture;
    }

    @Override
    public synchronized void setBitmap(Bitmap bitmap, boolean needRecycle) {
        HLog.e(TAG, "call method setBitmap!!");
    }

    @Override
    public synchronized void setBitmap(Bitmap bitmap) {
        HLog.e(TAG, "call method setBitmap!!");
    }

    @Override
    public synchronized int getTextureId() {
        return sharedTexture.getTextureId();
    }

    @Override
    public synchronized void deleteTexture() {
        HLog.e(TAG, "call method deleteTexture!!");
    }

    public boolean equalsTexture(ImmutableSharedTexture sharedTexture) {
        // Compares by reference: two wrappers around the same SharedTexture are equal, but
        // wrappers around different objects are not, even if their images match.
        return sharedTexture != null && sharedTexture.sharedTexture == this.sharedTexture;
    }
}
