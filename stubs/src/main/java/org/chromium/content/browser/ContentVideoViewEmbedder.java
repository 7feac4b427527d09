// Stand-in for Chromium's content layer (org.chromium.content.browser.ContentVideoViewEmbedder):
// what the embedder does when a page's video enters or leaves fullscreen.
package org.chromium.content.browser;

import android.view.View;

public interface ContentVideoViewEmbedder {
    void enterFullscreenVideo(View view, boolean isVideoLoaded);

    void exitFullscreenVideo();

    void fullscreenVideoLoaded();

    void setSystemUiVisibility(boolean enterFullscreen);
}
