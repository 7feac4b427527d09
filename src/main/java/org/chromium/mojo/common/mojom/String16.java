/*
 * Carries an array of 16-bit units between Java and the Mojo wire format. The deserialize
 * overloads wrap a buffer in a Message and a Decoder. decode checks the header and then reads the
 * array through the slot at offset 8, while encode writes the header and the same array at that
 * offset. Equality and hashing go by the array contents.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class String16 extends Struct {

    /**
     * Eight bytes of header plus one eight-byte slot at offset 8 that points to the array.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * equals and hashCode compare this field by content, and encode hands it to the encoder as it
     * is.
     */
    public short[] data;

    public static String16 deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        return String16.deserialize(new Message(data, new ArrayList<org.chromium.mojo.system.Handle>()));
    }

    public static String16 deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static String16 decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        String16 result = null;
        decoder0.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);

            result = new String16(mainDataHeader.elementsOrVersion);

            // The array is a version 0 field, so it is read for every version that passed header
            // validation.
            if (mainDataHeader.elementsOrVersion >= 0) {
                // A length of -1 puts no fixed size on the array, and the 0 flags on the next line
                // mark it non-nullable; encode passes the same pair.
                int length = -1;
                result.data = decoder0.readShorts(8, 0, length);
            }
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    public String16() {
        this(0);
    }

    private String16(int version) {
        super(STRUCT_SIZE, version);
    }

    protected final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(data, 8, 0, -1);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        String16 other = (String16) object;
        // Arrays.equals treats two null arrays as equal and otherwise compares the arrays element
        // by element.
        if (!Arrays.equals(data, other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 31 + getClass().hashCode();
        // Arrays.hashCode gives 0 for a null array, so such an instance hashes to 31 * (31 + class
        // hash).
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }
}
