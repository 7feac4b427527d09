// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the hash and equality
// helpers that generated structs use in equals() and hashCode().
package org.chromium.mojo.bindings;

import java.util.Objects;

/** Hash and equality helpers for struct fields. */
public final class BindingsHelper {
    private BindingsHelper() {
    }

    public static int hashCode(boolean value) {
        return value ? 1231 : 1237;
    }

    public static int hashCode(int value) {
        return value;
    }

    public static int hashCode(float value) {
        return Float.floatToIntBits(value);
    }

    /** Null hashes to 0; anything else (a map, a struct) uses its own hashCode. */
    public static int hashCode(Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /** Null equals only null; otherwise the objects' own equals decides. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
