// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): STORAGE_TYPE, where a
// dataset file is looked for.
package com.vuforia;

public final class STORAGE_TYPE {
    /** The app's assets. */
    public static final int STORAGE_APPRESOURCE = 1;

    private STORAGE_TYPE() {
    }
}
