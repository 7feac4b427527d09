/*
 * A field-less Mojo struct whose wire form is only an 8-byte version-0 header. The deserialize
 * overloads wrap bytes in a Message and a Decoder, then decode checks the header and keeps its
 * version. Encoding writes just that header, and any two instances are equal.
 */
package org.chromium.media.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class EosVideoFrameData extends Struct {
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY;
    private static final DataHeader DEFAULT_STRUCT_INFO;

    static {
        // Only version 0 is known, and its 8 bytes are all header.
        VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
        DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
    }

    public EosVideoFrameData() {
        this(0);
    }

    private EosVideoFrameData(int version) {
        super(STRUCT_SIZE, version);
    }

    public static EosVideoFrameData decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        decoder.increaseStackDepth();
        try {
            // The header is checked against VERSION_ARRAY, and the version it carries is stored in
            // the new instance.
            EosVideoFrameData result = new EosVideoFrameData(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            return result;
        } finally {
            // This runs even if validation throws, so the depth count stays balanced.
            decoder.decreaseStackDepth();
        }
    }

    public static EosVideoFrameData deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The handle list is empty because the struct carries no handles.
        return deserialize(new Message(data, new ArrayList()));
    }

    public static EosVideoFrameData deserialize(Message message) {
        return decode(new Decoder(message));
    }

    protected final void encode(Encoder encoder) {
        // Writing the header is the whole encoding, so the returned encoder is not needed.
        encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }
    
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        // With no fields, same-class instances are always equal.
        return true;
    }

    public int hashCode() {
        // This is a constant per class, which keeps it consistent with equals.
        return getClass().hashCode() + 31;
    }
}
