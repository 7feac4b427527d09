/*
 * Maps a Mojo struct with no fields to and from bytes. decode validates only the header and
 * records its version, and encode emits that header with no fields after it. The deserialize
 * overloads feed decode through a Message and a Decoder. All instances are equal and share one
 * hash.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class Time extends Struct {

    /**
     * The header alone, with no field bytes after it.
     */
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * Returns null for a null buffer instead of building a Message.
     */
    public static Time deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        return Time.deserialize(new Message(data, new ArrayList<org.chromium.mojo.system.Handle>()));
    }

    public static Time deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static Time decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        Time result = null;
        // Balanced in the finally block, so a rejected header still leaves the depth count as it
        // was.
        decoder0.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);

            result = new Time(mainDataHeader.elementsOrVersion);
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    /**
     * Public instances use version 0, while decode uses the private constructor to keep the
     * version read from the header.
     */
    public Time() {
        this(0);
    }

    private Time(int version) {
        super(STRUCT_SIZE, version);
    }

    protected final void encode(Encoder encoder) {
        // The returned encoder is not needed, because nothing is written after the header.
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
        return true;
    }

    @Override
    public int hashCode() {
        int result = 31 + getClass().hashCode();
        return result;
    }
}
