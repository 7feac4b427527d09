/*
 * Carries an ordered array of Value unions through Mojo messages as a 16-byte struct whose one
 * field, at offset 8, points to a union array. decode validates the header, follows that pointer
 * and decodes each 16-byte union slot into a new array. encode writes the array back in the same
 * layout, or a null pointer when values is null. deserialize builds a Decoder from a buffer or
 * message and calls decode, while equals and hashCode compare the array element by element.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class ListValue extends Struct {
	
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY;
    private static final DataHeader DEFAULT_STRUCT_INFO;
    public Value[] values;
    
    static {
        VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
        DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
    }
    
    public ListValue() {
        this(0);
    }
    
    private ListValue(int version) {
        super(STRUCT_SIZE, version);
    }
    
    public static ListValue decode(Decoder decoder) {
        if(decoder == null) {
            return null;
        } else {
        	ListValue result;
            decoder.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder.readAndValidateDataHeader(VERSION_ARRAY);
                result = new ListValue(mainDataHeader.elementsOrVersion);
                // values belongs to version 0, so it is read for any header version of 0 or more.
                if(mainDataHeader.elementsOrVersion >= 0) {
                    Decoder values = decoder.readPointer(8, false);
                    // -1 lets the union array have any length; an empty array gives a zero-length
                    // values.
                    DataHeader valuesHeader = values.readDataHeaderForUnionArray(-1);
                    result.values = new Value[valuesHeader.elementsOrVersion];
                    for (int i0 = 0; i0 < valuesHeader.elementsOrVersion; ++i0) {
                        // Slot i starts after the 8-byte array header at i*16+8, so slot 3 is at
                        // 56.
                        result.values[i0] = Value.decode(values, (i0 * 16) + 8);
                    }
                }
            } finally {
                decoder.decreaseStackDepth();
            }
            return result;
        }
    }
    
    public static ListValue deserialize(ByteBuffer data) {
        return (data == null) ? null : deserialize(new Message(data, new ArrayList<>()));
    }
    
    public static ListValue deserialize(Message message) {
        return decode(new Decoder(message));
    }
    
    @Override
    protected final void encode(Encoder encoder0) {
        Encoder c0 = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        if (this.values == null) {
            // A null array becomes a null pointer at offset 8, while an empty array is still
            // written as a zero-length union array.
            c0.encodeNullPointer(8, false);
        } else {
            Encoder c1 = c0.encodeUnionArray(this.values.length, 8, -1);
            for (int i0 = 0; i0 < this.values.length; ++i0) {
                c1.encode(this.values[i0], (i0 * 16) + 8, false);
            }
        }
    }
    
    @Override
    public boolean equals(Object object) {
        if(object == this) {
            return true;
        } else if(object == null || this.getClass() != object.getClass()) {
            return false;
        } else {
        	ListValue other = (ListValue) object;
            // deepEquals compares element by element, so two distinct arrays holding equal Values
            // match, and two null arrays are equal.
            return Arrays.deepEquals(this.values, other.values);
        }
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + this.getClass().hashCode();
        // deepHashCode agrees with the deepEquals above and gives 0 for a null array.
        result = 31 * result + Arrays.deepHashCode(this.values);
        return result;
    }
	
}
