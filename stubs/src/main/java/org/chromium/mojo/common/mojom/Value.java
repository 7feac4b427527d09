// Stand-in for Chromium's mojo-generated union org.chromium.mojo.common.mojom.Value (a base::Value
// on the wire), which the in-tree DictionaryValue and ListValue hold. One of: null, bool, int,
// double, string, binary, dictionary or list, stored inline as a 16-byte union (size, tag, data).
package org.chromium.mojo.common.mojom;

import java.util.Arrays;
import java.util.Objects;

import org.chromium.mojo.bindings.DeserializationException;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Union;

/** A mojo Value union. {@link #which()} tells which variant is set. */
public final class Value extends Union {

    public static final class Tag {
        public static final int NullValue = 0;
        public static final int BoolValue = 1;
        public static final int IntValue = 2;
        public static final int DoubleValue = 3;
        public static final int StringValue = 4;
        public static final int BinaryValue = 5;
        public static final int DictionaryValue = 6;
        public static final int ListValue = 7;

        private Tag() {
        }
    }

    private int tag = -1;
    private Object value;

    public int which() {
        return tag;
    }

    private void set(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public void setNullValue(NullValue nullValue) {
        set(Tag.NullValue, nullValue);
    }

    public NullValue getNullValue() {
        return (NullValue) value(Tag.NullValue);
    }

    public void setBoolValue(boolean boolValue) {
        set(Tag.BoolValue, boolValue);
    }

    public boolean getBoolValue() {
        return (Boolean) value(Tag.BoolValue);
    }

    public void setIntValue(int intValue) {
        set(Tag.IntValue, intValue);
    }

    public int getIntValue() {
        return (Integer) value(Tag.IntValue);
    }

    public void setDoubleValue(double doubleValue) {
        set(Tag.DoubleValue, doubleValue);
    }

    public double getDoubleValue() {
        return (Double) value(Tag.DoubleValue);
    }

    public void setStringValue(String stringValue) {
        set(Tag.StringValue, stringValue);
    }

    public String getStringValue() {
        return (String) value(Tag.StringValue);
    }

    public void setBinaryValue(byte[] binaryValue) {
        set(Tag.BinaryValue, binaryValue);
    }

    public byte[] getBinaryValue() {
        return (byte[]) value(Tag.BinaryValue);
    }

    public void setDictionaryValue(DictionaryValue dictionaryValue) {
        set(Tag.DictionaryValue, dictionaryValue);
    }

    public DictionaryValue getDictionaryValue() {
        return (DictionaryValue) value(Tag.DictionaryValue);
    }

    public void setListValue(ListValue listValue) {
        set(Tag.ListValue, listValue);
    }

    public ListValue getListValue() {
        return (ListValue) value(Tag.ListValue);
    }

    private Object value(int expectedTag) {
        if (tag != expectedTag) {
            throw new IllegalStateException("Value holds tag " + tag + ", not " + expectedTag + ".");
        }
        return value;
    }

    @Override
    protected void encode(Encoder encoder, int offset) {
        if (tag < 0) {
            throw new IllegalStateException("Value has no variant set.");
        }
        encoder.encode(ENCODED_SIZE, offset);
        encoder.encode(tag, offset + 4);
        int data = offset + 8;
        switch (tag) {
            case Tag.NullValue:
                encoder.encode((NullValue) value, data, false);
                break;
            case Tag.BoolValue:
                encoder.encode((Boolean) value, data, 0);
                break;
            case Tag.IntValue:
                encoder.encode((Integer) value, data);
                break;
            case Tag.DoubleValue:
                encoder.encode((Double) value, data);
                break;
            case Tag.StringValue:
                encoder.encode((String) value, data, false);
                break;
            case Tag.BinaryValue:
                encoder.encode((byte[]) value, data, 0, -1);
                break;
            case Tag.DictionaryValue:
                encoder.encode((DictionaryValue) value, data, false);
                break;
            case Tag.ListValue:
                encoder.encode((ListValue) value, data, false);
                break;
            default:
                throw new IllegalStateException("Unknown Value tag " + tag + ".");
        }
    }

    /** Reads the union stored at {@code offset}; a size of 0 is a null union. */
    public static Value decode(Decoder decoder, int offset) {
        int size = decoder.readInt(offset);
        if (size == 0) {
            return null;
        }
        if (size != ENCODED_SIZE) {
            throw new DeserializationException("Incorrect union size: " + size + ".");
        }
        Value result = new Value();
        int data = offset + 8;
        switch (decoder.readInt(offset + 4)) {
            case Tag.NullValue:
                result.setNullValue(NullValue.decode(decoder.readPointer(data, false)));
                break;
            case Tag.BoolValue:
                result.setBoolValue(decoder.readBoolean(data, 0));
                break;
            case Tag.IntValue:
                result.setIntValue(decoder.readInt(data));
                break;
            case Tag.DoubleValue:
                result.setDoubleValue(decoder.readDouble(data));
                break;
            case Tag.StringValue:
                result.setStringValue(decoder.readString(data, false));
                break;
            case Tag.BinaryValue:
                result.setBinaryValue(decoder.readBytes(data, 0, -1));
                break;
            case Tag.DictionaryValue:
                result.setDictionaryValue(DictionaryValue.decode(decoder.readPointer(data, false)));
                break;
            case Tag.ListValue:
                result.setListValue(ListValue.decode(decoder.readPointer(data, false)));
                break;
            default:
                throw new DeserializationException("Unknown Value tag.");
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Value)) {
            return false;
        }
        Value other = (Value) object;
        return tag == other.tag && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        int valueHash = value instanceof byte[] ? Arrays.hashCode((byte[]) value) : Objects.hashCode(value);
        return 31 * tag + valueHash;
    }
}
