/*
 * Integrates gyroscope readings into a running rotation total for each axis. It reports an axis to
 * the subclass callbacks once the magnitude of its total reaches 45 degrees. enable and disable
 * register and unregister the inner listener, guarded by the enabled flag so repeated calls do
 * nothing. Both do nothing on devices without a gyroscope.
 */
package `in`.bravebex.launcher.services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

abstract class GyroTiltListener(val context: Context, private val mRate: Int = SensorManager.SENSOR_DELAY_NORMAL) {
    private val NS2S = 1.0f / 1000000000.0f
    private var timestamp = 0L
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null when no gyroscope exists; the listener below is then null too, and
     * sensorAvailble reports false.
     */
    private var sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private var sensorEventListener: SensorEventListener? = sensor?.let{ SensorEventListenerImpl() }
    private var enabled: Boolean = false
    /**
     * These are running totals in whole degrees that nothing here resets. Once an axis passes ±45,
     * its callback fires on every later event until rotation brings the total back under 45.
     */
    private var xAxis: Int = 0
    private var yAxis: Int = 0
    private var zAxis: Int = 0

    fun enable() {
        sensor?.let { sensor ->
            if (!enabled) {
                sensorManager.registerListener(sensorEventListener, sensor, mRate)
                enabled = true
            }
        }
    }

    abstract fun onTiltAxisZ(degrees: Int)
    abstract fun onTiltAxisX(degrees: Int)
    abstract fun onTiltAxisY(degrees: Int)

    fun disable() {
        sensor?.let { sensor ->
            if (enabled) {
                sensorManager.unregisterListener(sensorEventListener)
                enabled = false
            }
        }
    }

    fun sensorAvailble(): Boolean {
        return sensor != null
    }

    inner class SensorEventListenerImpl : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The first event only sets the time base, because no interval exists yet.
            if (timestamp == 0L) {
                timestamp = event.timestamp
            } else {
                // Integrate the angular speed over the elapsed time (in seconds) into degrees per axis.
                val dT = (event.timestamp - timestamp) * NS2S
                timestamp = event.timestamp
                val rad2Deg = 57.29578f
                // Each step is rounded before it is added. For example, 2 rad/s over 0.02 s gives
                // 2.29 and adds 2, while 0.2 rad/s over the same interval gives 0.23 and adds
                // nothing.
                xAxis += Math.round(event.values[0]*rad2Deg*dT)
                yAxis += Math.round(event.values[1]*rad2Deg*dT)
                zAxis += Math.round(event.values[2]*rad2Deg*dT)
                if (Math.abs(xAxis) >= 45)
                    onTiltAxisX(xAxis)
                if (Math.abs(yAxis) >= 45)
                    onTiltAxisY(yAxis)
                if (Math.abs(zAxis) >= 45)
                    onTiltAxisZ(zAxis)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, oldAccuracy: Int) {

        }
    }

}
