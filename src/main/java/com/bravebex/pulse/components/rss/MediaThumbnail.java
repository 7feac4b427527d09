package com.bravebex.pulse.components.rss;

import android.net.Uri;

/**
 * A {@code media:thumbnail} of an item; the width is 0 when the feed gives none.
 */
public class MediaThumbnail {
    private final Uri url;
    private final int width;

    MediaThumbnail(Uri url, int width) {
        this.url = url;
        this.width = width;
    }

    public Uri getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public String toString() {
        return url + " (" + width + ")";
    }
}
