// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the base class of
// generated mojo unions. A union is stored inline in 16 bytes: size (int, 0 for a null union),
// tag (int) and 8 bytes of data (a value or a pointer).
package org.chromium.mojo.bindings;

/** Base of every mojo union. */
public abstract class Union {
    /** Size of an inline union in bytes. */
    public static final int ENCODED_SIZE = 16;

    /** Writes size, tag and data at {@code offset} of the encoder's block. */
    protected abstract void encode(Encoder encoder, int offset);
}
