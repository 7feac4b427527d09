/*
 * Maps a point of two ints to and from a 16-byte Mojo struct. The deserialize overloads wrap a
 * buffer or message in a Decoder, and decode reads the header and then x and y at fixed byte
 * offsets. Encode writes the two fields back at the same offsets. Equality and hashing depend only
 * on the two coordinates and the runtime class.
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

public final class Point extends Struct {

    private static final int STRUCT_SIZE = 16;
    /**
     * Only version 0 is listed, so the header is checked against this single entry. The size of 16
     * is the 8-byte header plus two 4-byte ints.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public int x;
    public int y;

    /**
     * A null buffer yields null instead of throwing, and the message gets an empty handle list.
     */
    public static Point deserialize(ByteBuffer data) {
        if (data == null) {
            return null;
        }
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static Point deserialize(Message message) {
        return decode(new Decoder(message));
    }

    public static Point decode(Decoder decoder0) {
        if (decoder0 == null) {
            return null;
        }
        // Depth is raised before reading and lowered in finally, so it is restored even when
        // header validation or a read throws.
        decoder0.increaseStackDepth();
        Point result;
        try {
            DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
            Point point = new Point(mainDataHeader.elementsOrVersion);
            // Every non-negative version passes this test, so version 0 data fills x from offset 8
            // and y from offset 12.
            if (mainDataHeader.elementsOrVersion >= 0) {
                point.x = decoder0.readInt(8);
            }
            if (mainDataHeader.elementsOrVersion >= 0) {
                point.y = decoder0.readInt(12);
            }
            result = point;
        } finally {
            decoder0.decreaseStackDepth();
        }
        return result;
    }

    @Override
    protected final void encode(Encoder encoder) {
        // These offsets must match decode, which reads x at 8 and y at 12.
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.x, 8);
        encoder0.encode(this.y, 12);
    }

    public Point() {
        this(0);
    }

    private Point(int elementsOrVersion) {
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
        Point other = (Point) object;
        if (this.x != other.x || this.y != other.y) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Int arithmetic wraps on overflow. The class hash is mixed first, then x, then y, so
        // swapping x and y usually changes the result.
        int result = 31 + getClass().hashCode();
        return ((result * 31) + BindingsHelper.hashCode(this.x)) * 31 + BindingsHelper.hashCode(this.y);
    }

}
