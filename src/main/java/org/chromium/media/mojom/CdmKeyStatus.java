/*
 * Static checks on an int enum value: validate throws DeserializationException whenever
 * isKnownValue rejects it, and the private constructor blocks instantiation.
 */
package org.chromium.media.mojom;

import org.chromium.mojo.bindings.DeserializationException;

public final class CdmKeyStatus {
    private static final boolean IS_EXTENSIBLE = false;

    private CdmKeyStatus() {
    }

    public static boolean isKnownValue(int value) {
        return false;
    }

    public static void validate(int value) {
        if (!isKnownValue(value)) {
            throw new DeserializationException("Invalid enum value.");
        }
    }
}
