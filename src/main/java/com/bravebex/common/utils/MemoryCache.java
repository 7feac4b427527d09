package com.bravebex.common.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, least recently used first out once their total size passes the limit. Thread
 * safe.
 */
public class MemoryCache {
    private static final String TAG = MemoryCache.class.getSimpleName();

    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final long limit;
    private long size = 0;

    /**
     * Limited to an eighth of the heap the VM may grow to.
     */
    public MemoryCache() {
        this(Runtime.getRuntime().maxMemory() / 8);
    }

    public MemoryCache(long limitBytes) {
        this.limit = limitBytes;
    }

    /**
     * Null when the key is not cached.
     */
    public synchronized Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * Replaces any bitmap under the key. A null key or bitmap is ignored.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        final Bitmap previous = cache.put(key, bitmap);
        if (previous != null)
            size -= sizeOf(previous);
        size += sizeOf(bitmap);
        trim();
    }

    /**
     * Drops every entry; the bitmaps are not recycled, since callers may still draw them.
     */
    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    /**
     * Evicts from the least recently used end; a single bitmap over the limit is not kept either.
     */
    private void trim() {
        final Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            final Map.Entry<String, Bitmap> entry = it.next();
            size -= sizeOf(entry.getValue());
            it.remove();
        }
        if (HLog.isAvailable())
            HLog.d(TAG, "cache size " + size + " of " + limit + " bytes, " + cache.size() + " entries");
    }

    private static long sizeOf(Bitmap bitmap) {
        return bitmap.isRecycled() ? 0 : bitmap.getByteCount();
    }
}
