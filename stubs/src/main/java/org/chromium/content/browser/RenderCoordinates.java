// Stand-in for Chromium's content layer (org.chromium.content.browser.RenderCoordinates): the
// page's scroll and scale. Only constructed here.
package org.chromium.content.browser;

public class RenderCoordinates {
    public RenderCoordinates() {
    }
}
