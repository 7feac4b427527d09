// Stand-in for Chromium's content layer (org.chromium.content.browser.framehost
// .RenderFrameHostDelegate): the owner of a frame, normally its WebContents.
package org.chromium.content.browser.framehost;

public interface RenderFrameHostDelegate {
}
