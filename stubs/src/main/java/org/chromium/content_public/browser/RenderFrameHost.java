// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): a frame
// of a web page. The stand-in has no frames beyond the type.
package org.chromium.content_public.browser;

/** A frame of a page. */
public interface RenderFrameHost {
}
