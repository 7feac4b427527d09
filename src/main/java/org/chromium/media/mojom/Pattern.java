/*
 * Carries two block counts, encryptBlocks and skipBlocks, as a Mojo struct with a 16-byte wire
 * layout. A ByteBuffer is wrapped in a Message and then a Decoder, and decode validates the header
 * before reading each int at a fixed offset. encode writes the same offsets, so the two methods
 * must stay in step. Equality and hashing both depend on the two counts.
 */
package org.chromium.media.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.BindingsHelper;
import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class Pattern extends Struct {

    /**
     * Eight header bytes plus two 4-byte ints, so the field offsets 8 and 12 fit within this size.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {
            new DataHeader(STRUCT_SIZE, 0)
    };
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public int encryptBlocks;
    public int skipBlocks;

    public Pattern() {
        this(0);
    }

    private Pattern(int version) {
        super(STRUCT_SIZE, version);
    }

    public static Pattern decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // Depth is raised before reading and lowered in the finally block, so it stays balanced
        // even when header validation throws.
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder.readAndValidateDataHeader(VERSION_ARRAY);
            Pattern result = new Pattern(mainDataHeader.elementsOrVersion);
            // The header version is checked before each field is read, and both fields belong to
            // version 0.
            if (mainDataHeader.elementsOrVersion >= 0) {
                result.encryptBlocks = decoder.readInt(8);
            }
            if (mainDataHeader.elementsOrVersion >= 0) {
                result.skipBlocks = decoder.readInt(12);
            }
            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    public static Pattern deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The empty list means the message carries no handles, and this struct declares none.
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static Pattern deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    protected final void encode(Encoder encoder) {
        // These offsets must match the ones decode reads, or a round trip would swap or lose the
        // counts.
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(encryptBlocks, 8);
        encoder0.encode(skipBlocks, 12);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Pattern other = (Pattern) object;

        if (encryptBlocks != other.encryptBlocks) {
            return false;
        }
        if (skipBlocks != other.skipBlocks) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;

        // Mixing in the class hash keeps the result tied to the runtime class, just as equals
        // requires.
        result = 31 * result + getClass().hashCode();
        result = 31 * result + BindingsHelper.hashCode(encryptBlocks);
        result = 31 * result + BindingsHelper.hashCode(skipBlocks);

        return result;
    }
}
