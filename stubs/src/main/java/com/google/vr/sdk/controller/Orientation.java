// Stand-in for the Google VR SDK (a renderer and a device): Orientation, a controller's rotation
// as a quaternion. No controller is connected, so it stays the identity.
package com.google.vr.sdk.controller;

public class Orientation {
    public float x = 0f;
    public float y = 0f;
    public float z = 0f;
    public float w = 1f;

    Orientation() {
    }
}
