package org.chromium.webshare.mojom;

/**
 * Errors raised during the execution of the Web Share API.
 */
public final  class ShareError {


    private ShareError() {}

    public static final int OK = 0;

    /**
     * An unexpected internal error occurred.
     */
    public static final int INTERNAL_ERROR = OK + 1;

    /**
     * The user canceled the share operation.
     */
    public static final int CANCELED = INTERNAL_ERROR + 1;


    /**
     * Cases 0 to 2 mirror OK, INTERNAL_ERROR and CANCELED; a new constant needs its own case here,
     * or validate will reject it.
     */
    public static boolean isKnownValue(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Any value outside 0 to 2 throws DeserializationException.
     */
    public static void validate(int value) {
        if (!isKnownValue(value))
            throw new org.chromium.mojo.bindings.DeserializationException("Invalid enum value.");
    }




    private static final boolean IS_EXTENSIBLE = false;}
