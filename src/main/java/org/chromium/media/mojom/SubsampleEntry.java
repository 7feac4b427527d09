/*
 * Models a Mojo struct with no fields, whose 8-byte encoded size carries only the data header.
 * Encoding writes that header alone. Decoding validates the header against the single known
 * version and keeps the version it reads. Any two instances compare equal.
 */
package org.chromium.media.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class SubsampleEntry extends Struct {

    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY =
            new DataHeader[] {new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];


    
    public SubsampleEntry() {
        this(0);
    }

    /**
     * Keeps the version decoded from the wire; the public constructor always passes 0.
     */
    private SubsampleEntry(int version) {
        super(STRUCT_SIZE, version);
    }

    
    public static SubsampleEntry deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The message gets an empty handle list, because this struct carries no handles.
        return deserialize(new Message(data, new ArrayList<>()));
    }
        
    public static SubsampleEntry deserialize(Message message) {
        return decode(new Decoder(message));
    }

    
    public static SubsampleEntry decode(Decoder decoder0) {
        
        if (decoder0 == null) {
            return null;
        }
        SubsampleEntry result = null;
        // The depth is lowered in finally so the decoder's nesting count stays balanced even when
        // header validation throws.
        decoder0.increaseStackDepth();
        try {
            result = new SubsampleEntry(decoder0.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    
    @Override
    protected final void encode(Encoder encoder0) {
        
        // Only the header is written, since no field data follows it.
        encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        // With no fields to compare, every pair of instances of the same class is equal.
        return true;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the class, which keeps it consistent with equals.
        int result = getClass().hashCode();
        result = result + 31;
        return result;

    }

}
