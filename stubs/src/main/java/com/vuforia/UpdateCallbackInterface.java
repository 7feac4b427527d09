// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): UpdateCallbackInterface,
// through which the engine hands over the State of each camera frame.
package com.vuforia;

public interface UpdateCallbackInterface {
    void Vuforia_onUpdate(State state);
}
