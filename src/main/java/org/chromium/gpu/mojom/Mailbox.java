/*
 * Serializes a Mailbox, whose only field is the byte array name, to and from the Mojo wire format.
 * Deserializing wraps a ByteBuffer in a Message and then a Decoder, and decode reads a validated
 * header before the name. encode writes that field at the same offset and length, so the two stay
 * symmetric. Equality and hashing compare the array's contents, not its reference.
 */
package org.chromium.gpu.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

/**
* Mailbox structure holding an opaque 16-byte name.
*/
public final class Mailbox extends Struct {

    private static final int STRUCT_SIZE = 16;
    /**
     * Only version 0 with a 16-byte struct size is listed, so readAndValidateDataHeader checks
     * incoming headers against this single entry.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
   
    public byte[] name;

    public Mailbox() {
        this(0);
    }

    private Mailbox(int version) {
        super(STRUCT_SIZE, version);
    }

    public static Mailbox decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        Mailbox result;
        // The depth is raised before reading and lowered in the finally block, so it is restored
        // even when validation throws.
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder.readAndValidateDataHeader(VERSION_ARRAY);
            result = new Mailbox(mainDataHeader.elementsOrVersion);
            if (mainDataHeader.elementsOrVersion >= 0) {
                
                // The name is read at offset 8, after the header, with flags 0 and an expected
                // length of 16.
                result.name = decoder.readBytes(8, 0, 16);
            }
        } finally {
            decoder.decreaseStackDepth();
        }
        return result;
    }

    public static Mailbox deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The empty list means the message carries no handles.
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static Mailbox deserialize(Message m) {
        return decode(new Decoder(m));
    }

    @Override
    protected final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        
        encoder0.encode(name, 8, 0, 16);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
          return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        Mailbox other = (Mailbox) object;
        
        if (!Arrays.equals(name, other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + getClass().hashCode();
        
        // Arrays.hashCode hashes contents to match Arrays.equals in equals, so equal mailboxes get
        // equal hashes.
        result = 31 * result + Arrays.hashCode(name);
        return result;
    }
}
