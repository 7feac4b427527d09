/*
 * Converts a Mojo struct that has no fields between its encoded bytes and a Java object. Either
 * deserialize overload wraps its input in a Message and then a Decoder, and decode reads only the
 * versioned header to build the instance. encode writes that header back and nothing more. Every
 * instance compares equal to every other one.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class NullValue extends Struct {

    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * A null buffer yields null. Otherwise the bytes are wrapped with an empty handle list, since
     * the struct carries no handles.
     */
    public static NullValue deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        return NullValue.deserialize(new Message(data, new ArrayList<org.chromium.mojo.system.Handle>()));
    }

    public static NullValue deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static NullValue decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        NullValue result = null;
        // Paired with the call in the finally block, so the decoder's depth count is restored even
        // if header validation throws.
        decoder0.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);

            // The header's version is kept on the instance, and no field follows the header to be
            // read.
            result = new NullValue(mainDataHeader.elementsOrVersion);
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    public NullValue() {
        this(0);
    }

    private NullValue(int version) {
        super(STRUCT_SIZE, version);
    }

    protected final void encode(Encoder encoder) {
        encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        // With no fields to compare, any two instances of this exact class are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Gives the same value for every instance, which keeps it consistent with equals.
        int result = 31 + getClass().hashCode();
        return result;
    }
}
