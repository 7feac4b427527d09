// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Trackable, a target as
// named in its dataset.
package com.vuforia;

public class Trackable {
    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
