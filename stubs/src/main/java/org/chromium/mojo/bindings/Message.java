// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): encoded bytes plus the
// handles that travel with them.
package org.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.util.List;

import org.chromium.mojo.system.Handle;

/** Encoded mojo data (read from its position to its limit) and its handles. */
public class Message {
    private final ByteBuffer data;
    private final List<? extends Handle> handles;

    public Message(ByteBuffer data, List<? extends Handle> handles) {
        this.data = data;
        this.handles = handles;
    }

    public ByteBuffer getData() {
        return data;
    }

    public List<? extends Handle> getHandles() {
        return handles;
    }
}
