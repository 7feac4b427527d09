/*
 * A mojo struct with no fields: decoding reads and validates its header and keeps the version,
 * encoding writes only that header, and instances compare equal by class alone.
 */
package org.chromium.media.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class MediaLogEvent extends Struct {
    private static final int STRUCT_SIZE = 8;
    /**
     * With a single entry, readAndValidateDataHeader checks incoming headers against only this
     * 8-byte, version-0 header.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    private MediaLogEvent(int version) {
        super(STRUCT_SIZE, version);
    }

    public MediaLogEvent() {
        this(0);
    }

    public static MediaLogEvent decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        // Depth is raised before the read and lowered in finally, so it is restored even if header
        // validation throws.
        decoder0.increaseStackDepth();
        try {
            return new MediaLogEvent(decoder0.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
        } finally {
            decoder0.decreaseStackDepth();
        }
    }

    public static MediaLogEvent deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // The message gets an empty handle list because this struct carries no handles.
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static MediaLogEvent deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    protected final void encode(Encoder encoder0) {
        // Only the header is written, since there is no body.
        encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    @Override
    public boolean equals(Object object) {
        // With no fields, any two instances of this class are equal.
        return object == this || (object != null && getClass() == object.getClass());
    }

    @Override
    public int hashCode() {
        // Uses only the class hash, matching equals.
        return getClass().hashCode() + 31;
    }
}
