// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the 8-byte header in
// front of every encoded struct (byte size, version) and array (byte size, element count).
package org.chromium.mojo.bindings;

/** A struct or array header: its size in bytes (header included) and its version or length. */
public final class DataHeader {
    /** Size of an encoded header in bytes. */
    static final int HEADER_SIZE = 8;

    public final int size;
    public final int elementsOrVersion;

    public DataHeader(int size, int elementsOrVersion) {
        this.size = size;
        this.elementsOrVersion = elementsOrVersion;
    }

    @Override
    public String toString() {
        return "DataHeader[size=" + size + ", elementsOrVersion=" + elementsOrVersion + "]";
    }
}
