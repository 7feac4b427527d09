/*
 * Represents an empty Mojo struct: encoding writes only an 8-byte header at version 0, and
 * decoding checks that header against the single known version. Byte buffers are wrapped in a
 * Message with no handles, then a Decoder, and all paths end in decode. Equality and hashing
 * depend only on the runtime class.
 */
package org.chromium.gpu.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

/**
 * Mojo struct without fields; only its data header is serialized.
 */
public final class Capabilities extends Struct {

    /**
     * Eight bytes covers the header alone, as there are no fields.
     */
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public Capabilities() {
        this(0);
    }

    private Capabilities(int elementsOrVersion) {
        super(STRUCT_SIZE, elementsOrVersion);
    }

    public static Capabilities decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // Depth is lowered in the finally block, so a failed header check still restores the
        // decoder's nesting count.
        decoder.increaseStackDepth();
        Capabilities result;
        try {
            result =  new Capabilities(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
        } finally {
            decoder.decreaseStackDepth();
        }
        return result;
    }

    public static Capabilities deserialize(ByteBuffer data) {
        if (data == null) {
          return null;
        }
        return Capabilities.deserialize(new Message(data, new ArrayList<org.chromium.mojo.system.Handle>()));
    }

    public static Capabilities deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    protected final void encode(Encoder encoder) {
        // Requesting the encoder at the data offset writes just the header; there is no body.
        encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // With no fields to compare, any two instances of this exact class are equal.
        if (object == null || (getClass() != object.getClass())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + getClass().hashCode();
        return result;
    }
}
