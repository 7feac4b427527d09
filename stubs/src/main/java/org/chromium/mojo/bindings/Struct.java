// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the base class of
// generated mojo structs. serialize() runs a struct's encode() into a little-endian ByteBuffer that
// the struct's static deserialize(ByteBuffer) reads back.
package org.chromium.mojo.bindings;

import java.nio.ByteBuffer;

/** Base of every mojo struct. */
public abstract class Struct {
    private final int encodedBaseSize;
    /** The version this instance was created with or decoded from. */
    private final int version;

    protected Struct(int encodedBaseSize, int version) {
        this.encodedBaseSize = encodedBaseSize;
        this.version = version;
    }

    /**
     * Writes this struct: the implementation asks the encoder for its block with
     * {@link Encoder#getEncoderAtDataOffset(DataHeader)} and writes its fields into it.
     */
    protected abstract void encode(Encoder encoder);

    /** Encodes this struct (and everything it points to) into a new little-endian buffer. */
    public ByteBuffer serialize() {
        Encoder encoder = new Encoder(encodedBaseSize);
        encode(encoder);
        return encoder.getResult();
    }
}
