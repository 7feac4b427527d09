package org.chromium.content_public.browser;

import org.chromium.content.browser.framehost.RenderFrameHostDelegate;
import org.chromium.content.browser.framehost.RenderFrameHostImpl;

/**
 * Provides static methods for looking up {@link WebContents} instances.
 */
public class WebContentsStatics {
    /**
     * Returns the web contents associated with the render frame host, or null.
     */
    public static WebContents fromRenderFrameHost(RenderFrameHost frameHost) {
        // The cast assumes every RenderFrameHost passed here is a RenderFrameHostImpl; any other
        // implementation throws ClassCastException.
        RenderFrameHostDelegate renderFrameHostDelegate =
                ((RenderFrameHostImpl) frameHost).getRenderFrameHostDelegate();
        // A delegate that is not a WebContents gives null, just as a missing one does.
        return (renderFrameHostDelegate != null && renderFrameHostDelegate instanceof WebContents)
                ? (WebContents) renderFrameHostDelegate
                : null;
    }
}
