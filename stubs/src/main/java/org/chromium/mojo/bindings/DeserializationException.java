// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the error thrown when
// bytes do not decode as the expected mojo struct, array, union or enum value.
package org.chromium.mojo.bindings;

/** Thrown when encoded mojo data is malformed or holds an unknown value. Unchecked. */
public class DeserializationException extends RuntimeException {
    public DeserializationException(String message) {
        super(message);
    }
}
