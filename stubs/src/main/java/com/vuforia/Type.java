// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Type, the handle that
// names a tracker kind (see ObjectTracker.getClassType).
package com.vuforia;

public final class Type {
    Type() {
    }
}
