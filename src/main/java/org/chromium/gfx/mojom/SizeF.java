/*
 * Converts a float width and height to and from a 16-byte Mojo struct. The deserialize overloads
 * feed a Decoder into decode, which checks the header against the single known version and then
 * reads both floats at offsets 8 and 12. Encode writes the two floats back to those same offsets.
 * Equality compares the two floats as primitives, and the hash mixes the class hash with both
 * fields.
 */
package org.chromium.gfx.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.BindingsHelper;
import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class SizeF extends Struct {

    private static final int STRUCT_SIZE = 16;
    /**
     * This is the only accepted header. It is version 0 and 16 bytes long, which is an 8-byte
     * header followed by two 4-byte floats.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public float width;
    public float height;

    /**
     * A null buffer returns null, and no handles are attached to the message.
     */
    public static SizeF deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static SizeF deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static SizeF decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        // The finally block undoes this increment whether decoding finishes or throws, so the
        // decoder's nesting count stays balanced.
        decoder0.increaseStackDepth();
        SizeF result;
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
            SizeF sizeF = new SizeF(mainDataHeader.elementsOrVersion);
            // Both guards are true for version 0 and for any later version, so width comes from
            // offset 8 and height from offset 12.
            if (mainDataHeader.elementsOrVersion >= 0) {
                sizeF.width = decoder0.readFloat(8);
            }
            if (mainDataHeader.elementsOrVersion >= 0) {
                sizeF.height = decoder0.readFloat(12);
            }
            result = sizeF;
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    @Override
    protected final void encode(Encoder encoder) {
        // The offsets 8 and 12 used here have to stay in step with decode.
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.width, 8);
        encoder0.encode(this.height, 12);
    }

    public SizeF() {
        this(0);
    }

    private SizeF(int elementsOrVersion) {
        super(STRUCT_SIZE, elementsOrVersion);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SizeF other = (SizeF) object;
        // Primitive float comparison means a NaN field makes two distinct instances unequal, even
        // when their bits match. It also means 0.0 and -0.0 compare equal.
        if (this.width != other.width || this.height != other.height) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines in the order class, width, height, wrapping silently on int overflow.
        int result = 31 + getClass().hashCode();
        return ((result * 31) + BindingsHelper.hashCode(this.width)) * 31 + BindingsHelper.hashCode(this.height);
    }

}
