/*
 * Represents a fieldless Mojo struct whose encoding is nothing but its 8-byte header. decode
 * checks that header against the single version-0 entry and builds an instance carrying the
 * version, and encode only reserves the header. Because no data is held, equality depends only on
 * the class, and the hash is fixed per class. The two deserialize overloads turn a buffer or
 * message into a Decoder for decode.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class LegacyListValue extends Struct {
	
    /**
     * Only the 8-byte header; the struct carries no fields.
     */
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY;
    private static final DataHeader DEFAULT_STRUCT_INFO;
    
    static {
        VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
        DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
    }
    
    public LegacyListValue() {
        this(0);
    }
    
    private LegacyListValue(int version) {
        super(STRUCT_SIZE, version);
    }
    
    public static LegacyListValue decode(Decoder decoder) {
        if(decoder == null) {
            return null;
        } else {
        	LegacyListValue result;
            // The finally block undoes this increase even when header validation throws.
            decoder.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder.readAndValidateDataHeader(VERSION_ARRAY);
                result = new LegacyListValue(mainDataHeader.elementsOrVersion);
            } finally {
                decoder.decreaseStackDepth();
            }
            return result;
        }
    }
    
    public static LegacyListValue deserialize(ByteBuffer data) {
        // A null buffer returns null instead of building a Message.
        return (data == null) ? null : deserialize(new Message(data, new ArrayList<>()));
    }
    
    public static LegacyListValue deserialize(Message message) {
        return decode(new Decoder(message));
    }
    
    @Override
    protected final void encode(Encoder encoder0) {
        // Only the header is reserved; there is nothing after it to encode.
        encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }
    
    @Override
    public boolean equals(Object object) {
        if(object == this) {
            return true;
        } else if(object == null || this.getClass() != object.getClass()) {
            return false;
        } else {
            // Two instances of this class are always equal, matching the constant hashCode below.
            return true;
        }
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        // 31*1 + class hash; no field terms follow.
        result = 31 * result + this.getClass().hashCode();
        return result;
    }
	
}
