// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): reads mojo structs from
// a little-endian byte buffer in the layout the Encoder here writes (8-byte aligned blocks, each
// with a DataHeader; pointers are 8-byte offsets relative to their own position, 0 for null).
// Every read is bounds-checked and malformed data throws DeserializationException.
package org.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A decoder positioned at one block of the input. Offsets passed to the read methods are relative
 * to the start of that block.
 */
public class Decoder {
    /** Deepest nesting of structs accepted before decoding gives up. */
    private static final int MAX_RECURSION_DEPTH = 100;

    /** Nesting depth shared by all decoders of one message. */
    private static final class Depth {
        int value;
    }

    private final ByteBuffer buffer;
    private final int base;
    private final Depth depth;

    public Decoder(Message message) {
        this(message.getData().slice().order(ByteOrder.LITTLE_ENDIAN), 0, new Depth());
    }

    private Decoder(ByteBuffer buffer, int base, Depth depth) {
        this.buffer = buffer;
        this.base = base;
        this.depth = depth;
    }

    public void increaseStackDepth() {
        if (++depth.value > MAX_RECURSION_DEPTH) {
            throw new DeserializationException("Recursion depth limit exceeded.");
        }
    }

    public void decreaseStackDepth() {
        --depth.value;
    }

    /** Absolute position of {@code offset}, after checking that {@code size} bytes fit there. */
    private int position(int offset, int size) {
        long position = (long) base + offset;
        if (offset < 0 || position + size > buffer.limit()) {
            throw new DeserializationException(
                    "Read of " + size + " bytes at " + position + " is out of bounds.");
        }
        return (int) position;
    }

    private DataHeader readDataHeader() {
        int position = position(0, DataHeader.HEADER_SIZE);
        int size = buffer.getInt(position);
        int elementsOrVersion = buffer.getInt(position + 4);
        if (size < DataHeader.HEADER_SIZE || (long) position + size > buffer.limit()) {
            throw new DeserializationException("Incorrect block size: " + size + ".");
        }
        return new DataHeader(size, elementsOrVersion);
    }

    /**
     * Reads a struct header and checks it against the known versions (sorted by version). A known
     * version must have exactly the size listed for it; a newer version must be at least as large
     * as the newest known one.
     */
    public DataHeader readAndValidateDataHeader(DataHeader[] versionArray) {
        DataHeader header = readDataHeader();
        if (header.elementsOrVersion < 0) {
            throw new DeserializationException("Negative struct version.");
        }
        DataHeader newest = versionArray[versionArray.length - 1];
        if (header.elementsOrVersion <= newest.elementsOrVersion) {
            DataHeader expected = null;
            for (DataHeader known : versionArray) {
                if (known.elementsOrVersion <= header.elementsOrVersion) {
                    expected = known;
                }
            }
            if (expected == null || header.size != expected.size) {
                throw new DeserializationException("Header doesn't correspond to any known version.");
            }
        } else if (header.size < newest.size) {
            throw new DeserializationException("Struct is smaller than its newest known version.");
        }
        return header;
    }

    /** Reads the header of the 24-byte map block (pointers to keys at 8 and values at 16). */
    public DataHeader readDataHeaderForMap() {
        DataHeader header = readDataHeader();
        if (header.size != 24 || header.elementsOrVersion != 0) {
            throw new DeserializationException("Incorrect header for map.");
        }
        return header;
    }

    /**
     * Reads an array header whose elements take at least 8 bytes each. {@code expectedLength} -1
     * accepts any length.
     */
    public DataHeader readDataHeaderForPointerArray(int expectedLength) {
        return readArrayHeader(8, expectedLength);
    }

    /** Reads an array header whose elements are inline unions of 16 bytes each. */
    public DataHeader readDataHeaderForUnionArray(int expectedLength) {
        return readArrayHeader(Union.ENCODED_SIZE, expectedLength);
    }

    private DataHeader readArrayHeader(int elementSize, int expectedLength) {
        DataHeader header = readDataHeader();
        int length = header.elementsOrVersion;
        if (length < 0
                || header.size < DataHeader.HEADER_SIZE + (long) elementSize * length) {
            throw new DeserializationException("Array header is incorrect.");
        }
        if (expectedLength != -1 && length != expectedLength) {
            throw new DeserializationException(
                    "Array has " + length + " elements, expected " + expectedLength + ".");
        }
        return header;
    }

    /** Follows the pointer at {@code offset}; null only where {@code nullable} allows it. */
    public Decoder readPointer(int offset, boolean nullable) {
        int position = position(offset, 8);
        long relative = buffer.getLong(position);
        if (relative == 0) {
            if (!nullable) {
                throw new DeserializationException(
                        "Trying to decode null pointer for a non-nullable type.");
            }
            return null;
        }
        long target = position + relative;
        if (target < 0 || target >= buffer.limit() || (target & 7) != 0) {
            throw new DeserializationException("Pointer to " + target + " is invalid.");
        }
        return new Decoder(buffer, (int) target, depth);
    }

    public int readInt(int offset) {
        return buffer.getInt(position(offset, 4));
    }

    public float readFloat(int offset) {
        return buffer.getFloat(position(offset, 4));
    }

    public double readDouble(int offset) {
        return buffer.getDouble(position(offset, 8));
    }

    /** Bit {@code bit} (0..7) of the byte at {@code offset}. */
    public boolean readBoolean(int offset, int bit) {
        return (buffer.get(position(offset, 1)) & (1 << bit)) != 0;
    }

    /** A byte array behind the pointer at {@code offset}; bit 0 of the nullability allows null. */
    public byte[] readBytes(int offset, int arrayNullability, int expectedLength) {
        Decoder array = readPointer(offset, (arrayNullability & 1) != 0);
        if (array == null) {
            return null;
        }
        int length = array.readArrayHeader(1, expectedLength).elementsOrVersion;
        byte[] result = new byte[length];
        int start = array.position(DataHeader.HEADER_SIZE, length);
        for (int i = 0; i < length; i++) {
            result[i] = buffer.get(start + i);
        }
        return result;
    }

    /** A short array behind the pointer at {@code offset}; bit 0 of the nullability allows null. */
    public short[] readShorts(int offset, int arrayNullability, int expectedLength) {
        Decoder array = readPointer(offset, (arrayNullability & 1) != 0);
        if (array == null) {
            return null;
        }
        int length = array.readArrayHeader(2, expectedLength).elementsOrVersion;
        short[] result = new short[length];
        int start = array.position(DataHeader.HEADER_SIZE, 2 * length);
        for (int i = 0; i < length; i++) {
            result[i] = buffer.getShort(start + 2 * i);
        }
        return result;
    }

    /** A UTF-8 string behind the pointer at {@code offset}. */
    public String readString(int offset, boolean nullable) {
        byte[] bytes = readBytes(offset, nullable ? 1 : 0, -1);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
