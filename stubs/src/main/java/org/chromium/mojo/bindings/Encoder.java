// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): writes mojo structs into
// a little-endian byte buffer. The layout is plain and self-consistent with the Decoder here:
// blocks are 8-byte aligned, each starts with a DataHeader, and a pointer is an 8-byte offset
// relative to the pointer's own position (0 for null).
package org.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * An encoder positioned at one block (struct, array or map) of a shared output buffer. Offsets
 * passed to the encode methods are relative to the start of that block.
 */
public class Encoder {

    /** The output shared by all encoders of one serialization. */
    private static final class State {
        ByteBuffer buffer;
        /** End of the claimed data; always a multiple of 8. */
        int dataEnd;

        State(int initialSize) {
            buffer = ByteBuffer.allocate(Math.max(64, initialSize)).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Claims {@code size} zeroed bytes at the end of the data and returns their start. */
        int claim(int size) {
            int start = dataEnd;
            int end = align(start + size);
            if (end > buffer.capacity()) {
                ByteBuffer bigger = ByteBuffer.allocate(Math.max(end, buffer.capacity() * 2))
                        .order(ByteOrder.LITTLE_ENDIAN);
                bigger.put(buffer.array(), 0, dataEnd);
                buffer = bigger;
            }
            dataEnd = end;
            return start;
        }
    }

    private final State state;
    private final int base;

    /** A root encoder; the first getEncoderAtDataOffset call places the root struct at 0. */
    Encoder(int sizeHint) {
        this(new State(sizeHint), 0);
    }

    private Encoder(State state, int base) {
        this.state = state;
        this.base = base;
    }

    private static int align(int size) {
        return (size + 7) & ~7;
    }

    /** The encoded bytes, little-endian, from position 0 to the end of the data. */
    ByteBuffer getResult() {
        ByteBuffer result = ByteBuffer.allocate(state.dataEnd).order(ByteOrder.LITTLE_ENDIAN);
        result.put(state.buffer.array(), 0, state.dataEnd);
        result.flip();
        return result;
    }

    /** Claims a new block of {@code header.size} bytes, writes the header and returns its encoder. */
    public Encoder getEncoderAtDataOffset(DataHeader header) {
        return newBlock(header.size, header.elementsOrVersion);
    }

    private Encoder newBlock(int size, int elementsOrVersion) {
        int start = state.claim(size);
        state.buffer.putInt(start, size);
        state.buffer.putInt(start + 4, elementsOrVersion);
        return new Encoder(state, start);
    }

    /** Writes a pointer at {@code offset} to the block that starts at {@code target}. */
    private void writePointer(int offset, int target) {
        int position = base + offset;
        state.buffer.putLong(position, (long) target - position);
    }

    /** Claims an array block with its header and points {@code offset} at it. */
    private Encoder newArray(int offset, int elementSize, int length, int expectedLength) {
        if (expectedLength != -1 && length != expectedLength) {
            throw new IllegalArgumentException(
                    "Array has " + length + " elements, expected " + expectedLength + ".");
        }
        Encoder array = newBlock(DataHeader.HEADER_SIZE + elementSize * length, length);
        writePointer(offset, array.base);
        return array;
    }

    private static void checkNullable(boolean nullable) {
        if (!nullable) {
            throw new IllegalArgumentException(
                    "Trying to encode a null pointer for a non-nullable type.");
        }
    }

    public void encode(int value, int offset) {
        state.buffer.putInt(base + offset, value);
    }

    public void encode(float value, int offset) {
        state.buffer.putFloat(base + offset, value);
    }

    public void encode(double value, int offset) {
        state.buffer.putDouble(base + offset, value);
    }

    /** Sets or clears bit {@code bit} (0..7) of the byte at {@code offset}. */
    public void encode(boolean value, int offset, int bit) {
        int position = base + offset;
        byte current = state.buffer.get(position);
        byte mask = (byte) (1 << bit);
        state.buffer.put(position, (byte) (value ? current | mask : current & ~mask));
    }

    /** A byte array behind a pointer; bit 0 of {@code arrayNullability} allows null. */
    public void encode(byte[] value, int offset, int arrayNullability, int expectedLength) {
        if (value == null) {
            encodeNullPointer(offset, (arrayNullability & 1) != 0);
            return;
        }
        Encoder array = newArray(offset, 1, value.length, expectedLength);
        for (int i = 0; i < value.length; i++) {
            state.buffer.put(array.base + DataHeader.HEADER_SIZE + i, value[i]);
        }
    }

    /** A short array behind a pointer; bit 0 of {@code arrayNullability} allows null. */
    public void encode(short[] value, int offset, int arrayNullability, int expectedLength) {
        if (value == null) {
            encodeNullPointer(offset, (arrayNullability & 1) != 0);
            return;
        }
        Encoder array = newArray(offset, 2, value.length, expectedLength);
        for (int i = 0; i < value.length; i++) {
            state.buffer.putShort(array.base + DataHeader.HEADER_SIZE + 2 * i, value[i]);
        }
    }

    /** A string, as a UTF-8 byte array behind a pointer. */
    public void encode(String value, int offset, boolean nullable) {
        if (value == null) {
            encodeNullPointer(offset, nullable);
            return;
        }
        encode(value.getBytes(StandardCharsets.UTF_8), offset, 0, -1);
    }

    /** A struct behind a pointer: the struct's block is claimed next, where the pointer points. */
    public void encode(Struct value, int offset, boolean nullable) {
        if (value == null) {
            encodeNullPointer(offset, nullable);
            return;
        }
        writePointer(offset, state.dataEnd);
        value.encode(this);
    }

    /** A union stored inline (16 bytes) at {@code offset}; a null union leaves size 0. */
    public void encode(Union value, int offset, boolean nullable) {
        if (value == null) {
            checkNullable(nullable);
            state.buffer.putLong(base + offset, 0L);
            state.buffer.putLong(base + offset + 8, 0L);
            return;
        }
        value.encode(this, offset);
    }

    public void encodeNullPointer(int offset, boolean nullable) {
        checkNullable(nullable);
        state.buffer.putLong(base + offset, 0L);
    }

    /**
     * A map behind a pointer at {@code offset}: a 24-byte block whose pointers at 8 (keys) and 16
     * (values) the caller fills with encodePointerArray / encodeUnionArray on the returned encoder.
     */
    public Encoder encoderForMap(int offset) {
        Encoder map = newBlock(24, 0);
        writePointer(offset, map.base);
        return map;
    }

    /** An array of 8-byte slots (pointers) behind a pointer at {@code offset}. */
    public Encoder encodePointerArray(int length, int offset, int expectedLength) {
        return newArray(offset, 8, length, expectedLength);
    }

    /** An array of inline 16-byte unions behind a pointer at {@code offset}. */
    public Encoder encodeUnionArray(int length, int offset, int expectedLength) {
        return newArray(offset, Union.ENCODED_SIZE, length, expectedLength);
    }
}
