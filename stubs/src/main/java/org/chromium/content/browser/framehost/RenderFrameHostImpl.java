// Stand-in for Chromium's content layer (org.chromium.content.browser.framehost
// .RenderFrameHostImpl): a frame and the delegate (WebContents) that owns it.
package org.chromium.content.browser.framehost;

import org.chromium.content_public.browser.RenderFrameHost;

public class RenderFrameHostImpl implements RenderFrameHost {
    private final RenderFrameHostDelegate delegate;

    public RenderFrameHostImpl(RenderFrameHostDelegate delegate) {
        this.delegate = delegate;
    }

    public RenderFrameHostDelegate getRenderFrameHostDelegate() {
        return delegate;
    }
}
