// Stand-in for Chromium's content layer (org.chromium.content.browser.input.ImeAdapter), with the
// fork's node-focus listener: the bridge between the page's editable fields and the keyboard.
// With no page engine no field ever gets focus; synthetic key presses go to the container view.
package org.chromium.content.browser.input;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

public class ImeAdapter {
    /** The fork's addition: told when focus moves to a node, and whether that node is editable. */
    public interface NodeFocusListener {
        void onNodeFocusChanged(boolean isActiveNodeEditable);
    }

    private final View containerView;
    private NodeFocusListener nodeFocusListener;

    public ImeAdapter(View containerView) {
        this.containerView = containerView;
    }

    public void setNodeFocusListener(NodeFocusListener nodeFocusListener) {
        this.nodeFocusListener = nodeFocusListener;
    }

    /** Sends a key down and up with {@code keyCode} and {@code flags}; true if either was handled. */
    public boolean sendSyntheticKeyPress(int keyCode, int flags) {
        if (containerView == null) {
            return false;
        }
        long time = SystemClock.uptimeMillis();
        boolean down = containerView.dispatchKeyEvent(new KeyEvent(time, time,
                KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0, flags));
        boolean up = containerView.dispatchKeyEvent(new KeyEvent(time, time,
                KeyEvent.ACTION_UP, keyCode, 0, 0, -1, 0, flags));
        return down || up;
    }
}
