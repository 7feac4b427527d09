/*
 * Holds one lazily created MagnetSensor in a static field. start builds it with the first context
 * given and reuses it afterwards. stop does nothing if start was never called.
 */
package com.bravebex.common.framework;

import android.content.Context;

public class MagnetSensorFactory {

    private static MagnetSensor sensor;

    public static void start(Context context) {
        getSensor(context).start();
    }

    public static void stop() {
        if (sensor != null) {
            sensor.stop();
        }
    }

    private static MagnetSensor getSensor(Context context) {
        if (sensor == null) {
            sensor = new MagnetSensor(context);
        }
        return sensor;
    }

}
