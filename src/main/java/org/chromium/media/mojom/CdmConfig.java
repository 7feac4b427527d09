/*
 * Mojo struct carrying three boolean CDM options, converted to and from a 16-byte wire form.
 * Incoming bytes go from deserialize(ByteBuffer) into a Message with no handles, then into a
 * Decoder, and decode fills a new instance. The three flags are bits 0, 1 and 2 of the byte at
 * offset 8, so decode and encode must keep these positions in step.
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

public final class CdmConfig extends Struct {

    /**
     * 8-byte data header plus 8 bytes of payload, where only the first payload byte holds the
     * packed flags.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
    public boolean allowDistinctiveIdentifier;
    public boolean allowPersistentState;
    public boolean useHwSecureCodecs;

    public CdmConfig() {
        this(0);
    }

    private CdmConfig(int elementsOrVersion) {
        super(STRUCT_SIZE, elementsOrVersion);
    }

    public static CdmConfig deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        // Wraps the raw buffer with an empty handle list, since this struct carries no handles.
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static CdmConfig deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static CdmConfig decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        // Paired with decreaseStackDepth in the finally block, so the depth is restored even when
        // header validation or a read throws.
        decoder0.increaseStackDepth();
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
            CdmConfig result = new CdmConfig(mainDataHeader.elementsOrVersion);
            // Every field dates from version 0, so each check passes for any header that
            // readAndValidateDataHeader accepted.
            if (mainDataHeader.elementsOrVersion >= 0) {
                result.allowDistinctiveIdentifier = decoder0.readBoolean(8, 0);
            }
            if (mainDataHeader.elementsOrVersion >= 0) {
                result.allowPersistentState = decoder0.readBoolean(8, 1);
            }
            if (mainDataHeader.elementsOrVersion >= 0) {
                result.useHwSecureCodecs = decoder0.readBoolean(8, 2);
            }
            return result;
        } finally {
            decoder0.decreaseStackDepth();
        }
    }

    @Override
    protected final void encode(Encoder encoder) {
        // Writes the flags at the same byte offset and bit indices that decode reads.
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.allowDistinctiveIdentifier, 8, 0);
        encoder0.encode(this.allowPersistentState, 8, 1);
        encoder0.encode(this.useHwSecureCodecs, 8, 2);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        CdmConfig other = (CdmConfig) object;
        return this.allowDistinctiveIdentifier == other.allowDistinctiveIdentifier && this.allowPersistentState == other.allowPersistentState && this.useHwSecureCodecs == other.useHwSecureCodecs;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances give equal hashes.
        return ((((((getClass().hashCode() + 31) * 31) + BindingsHelper.hashCode(this.allowDistinctiveIdentifier)) * 31) + BindingsHelper.hashCode(this.allowPersistentState)) * 31) + BindingsHelper.hashCode(this.useHwSecureCodecs);
    }
}
