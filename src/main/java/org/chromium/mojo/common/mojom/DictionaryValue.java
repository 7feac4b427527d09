/*
 * Carries a string-to-Value map through Mojo messages as a 16-byte struct whose only field, at
 * offset 8, points to a map record. decode reads the struct header, then the map record, then its
 * key pointer array and its value union array, and joins keys and values by index into a HashMap.
 * encode does the reverse: it splits the map's entries into two parallel arrays and writes each
 * one under the map record. deserialize wraps a buffer or message in a Decoder for decode, and
 * equals and hashCode look only at the map contents and the runtime class.
 */
package org.chromium.mojo.common.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.chromium.mojo.bindings.BindingsHelper;
import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.Struct;

public final class DictionaryValue extends Struct {
	
    /**
     * An 8-byte header plus one 8-byte pointer to the map record.
     */
    private static final int STRUCT_SIZE = 16;
    /**
     * Holds a single version-0 header, which readAndValidateDataHeader is given to check incoming
     * headers against.
     */
    private static final DataHeader[] VERSION_ARRAY;
    private static final DataHeader DEFAULT_STRUCT_INFO;
    public Map<String, Value> values;
    
    static {
        VERSION_ARRAY = new DataHeader[]{new DataHeader(STRUCT_SIZE, 0)};
        DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];
    }
    
    public DictionaryValue() {
        this(0);
    }
    
    private DictionaryValue(int version) {
        super(STRUCT_SIZE, version);
    }
    
    public static DictionaryValue decode(Decoder decoder) {
        if(decoder == null) {
            return null;
        } else {
        	DictionaryValue result;
            // The depth is raised before any nested data is read and lowered in finally, so it
            // stays balanced even when a header check throws.
            decoder.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder.readAndValidateDataHeader(VERSION_ARRAY);
                result = new DictionaryValue(mainDataHeader.elementsOrVersion);
                if(mainDataHeader.elementsOrVersion >= 0) {
                    // The map record holds two pointers: the keys array at offset 8 and the values
                    // array at offset 16.
                    Decoder map = decoder.readPointer(8, false);
                    map.readDataHeaderForMap();
                    Decoder keys = map.readPointer(8, false);
                    // -1 accepts a key array of any length.
                    DataHeader keysHeader = keys.readDataHeaderForPointerArray(-1);
                    String[] tmpKeys = new String[keysHeader.elementsOrVersion];
                    for (int i0 = 0; i0 < keysHeader.elementsOrVersion; ++i0) {
                        // Key pointers are 8 bytes each and follow the 8-byte array header, so key
                        // 2 is read at 2*8+8 = 24.
                        tmpKeys[i0] = keys.readString((i0 * 8) + 8, false);
                    }
                    
                    Decoder values = map.readPointer(16, false);
                    // The values array must have as many entries as keys were read, so the
                    // index-by-index pairing below stays in bounds.
                    DataHeader valuesHeader = values.readDataHeaderForUnionArray(tmpKeys.length);
                    Value[] tmpValues = new Value[valuesHeader.elementsOrVersion];
                    for (int i0 = 0; i0 < valuesHeader.elementsOrVersion; ++i0) {
                        // Union slots are 16 bytes wide, so value 2 starts at 2*16+8 = 40.
                        tmpValues[i0] = Value.decode(values, (i0 * 16) + 8);
                    }
                    result.values = new HashMap<String, Value>();
                    // Keys and values are paired by index; when a key repeats, HashMap.put keeps
                    // the value from its last occurrence.
                    for (int i0 = 0; i0 < tmpKeys.length; i0++) {
                        result.values.put(tmpKeys[i0], tmpValues[i0]);
                    }
                }
            } finally {
                decoder.decreaseStackDepth();
            }
            return result;
        }
    }
    
    public static DictionaryValue deserialize(ByteBuffer data) {
        return (data == null) ? null : deserialize(new Message(data, new ArrayList<>()));
    }
    
    public static DictionaryValue deserialize(Message message) {
        return decode(new Decoder(message));
    }
    
    @Override
    protected final void encode(Encoder encoder0) {
        Encoder c0 = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        if (this.values == null) {
            c0.encodeNullPointer(8, false);
        } else {
            Encoder c1 = c0.encoderForMap(8);
            int size = this.values.size();
            
            String[] keys = new String[size];
            Value[] values = new Value[size];
            // A single pass fills both arrays at the same index, which keeps each key aligned with
            // its value; the order on the wire follows the map's iteration order.
            Iterator<Entry<String, Value>> it = this.values.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                Entry<String, Value> next = it.next();
                keys[i] = next.getKey();
                values[i] = next.getValue();
                i++;
            }
            
            // Keys go at offset 8 of the map record and values at offset 16, matching the offsets
            // decode reads from.
            Encoder c2 = c1.encodePointerArray(keys.length, 8, -1);
            for (int i0 = 0; i0 < keys.length; ++i0) {
                c2.encode(keys[i0], (i0 * 8) + 8, false);
            }
            
            c2 = c1.encodeUnionArray(values.length, 16, -1);
            for (int i0 = 0; i0 < values.length; ++i0) {
                c2.encode(values[i0], (i0 * 16) + 8, false);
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
        	DictionaryValue other = (DictionaryValue) object;
            return BindingsHelper.equals(this.values, other.values);
        }
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + this.getClass().hashCode();
        // Starting from 1, the result is 31*(31 + class hash) + map hash.
        result = 31 * result + BindingsHelper.hashCode(this.values);
        return result;
    }
	
}
