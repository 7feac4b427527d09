package org.chromium.content.browser;

import org.chromium.content.common.INoGpuProcessCallback;

/**
 * The browser-side end of the media source sniffing: the process that plays media reports each
 * source URL and its meta info through this Binder callback, and the one listener set here gets
 * them. One shared instance; setting a listener replaces the previous one, null detaches it.
 */
public class ContentVideoInfoCallback extends INoGpuProcessCallback.Stub {

    public interface OnContentVideoInfoListener {
        void onSourceUrlReceived(String link);

        void onMetaInfoReceived(String metaInfo);
    }

    private static ContentVideoInfoCallback instance;

    private volatile OnContentVideoInfoListener listener;

    public static synchronized ContentVideoInfoCallback getInstance() {
        if (instance == null) {
            instance = new ContentVideoInfoCallback();
        }
        return instance;
    }

    public void setListener(OnContentVideoInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSourceUrlCallback(String sourceUrl) {
        final OnContentVideoInfoListener l = listener;
        if (l != null && sourceUrl != null) {
            l.onSourceUrlReceived(sourceUrl);
        }
    }

    @Override
    public void onMetaInfoCallback(String metaInfo) {
        final OnContentVideoInfoListener l = listener;
        if (l != null) {
            l.onMetaInfoReceived(metaInfo);
        }
    }
}
