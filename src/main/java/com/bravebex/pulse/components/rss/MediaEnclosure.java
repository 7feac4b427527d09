package com.bravebex.pulse.components.rss;

import android.net.Uri;

/**
 * The {@code enclosure} of an item: a linked file and its MIME type ("" when not given).
 */
public class MediaEnclosure {
    private final Uri url;
    private final String mimeType;

    MediaEnclosure(Uri url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public Uri getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String toString() {
        return url + " " + mimeType;
    }
}
