/*
 * Converts a Mojo struct that has no fields between its encoded bytes and a Java object. decode
 * reads the header, checks it against the single known version and stores that version, and encode
 * writes just that header. The deserialize overloads reach decode by wrapping their input in a
 * Message and then a Decoder. Instances differ only by version, which equals ignores.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class TimeTicks extends Struct {

    private static final int STRUCT_SIZE = 8;
    /**
     * One entry, so version 0 with an 8-byte size is the only header listed for validation.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public static TimeTicks deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The empty handle list means no handles travel with the bytes.
        return TimeTicks.deserialize(new Message(data, new ArrayList<org.chromium.mojo.system.Handle>()));
    }

    public static TimeTicks deserialize(Message message) {
        return decode(new Decoder(message));
    }

    /**
     * A null decoder yields null rather than an exception.
     */
    public static TimeTicks decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        TimeTicks result = null;
        decoder0.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);

            // No field reads follow, so the result holds only the decoded version.
            result = new TimeTicks(mainDataHeader.elementsOrVersion);
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    public TimeTicks() {
        this(0);
    }

    private TimeTicks(int version) {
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
        // Without fields, any other TimeTicks is equal to this one.
        return true;
    }

    @Override
    public int hashCode() {
        // Constant across instances at 31 plus the class hash, which keeps it consistent with
        // equals.
        int result = 31 + getClass().hashCode();
        return result;
    }
}
