/*
 * Unbound service that watches the gyroscope from the moment it is created. When the z-axis total
 * reaches ±45 degrees, it launches the subclass's activityClass as a launcher entry and stops
 * itself. onCreate builds a listener whose only active callback is the z-axis one and enables it.
 * onDestroy, reached after stopSelf, disables it.
 */
package `in`.bravebex.launcher.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.bravebex.common.utils.HLog

import kotlin.reflect.KClass

abstract class SensorServiceBase : Service() {
    private var gyroTiltListener: GyroTiltListener? = null
    /**
     * The activity started on a z-axis tilt, supplied by each subclass.
     */
    abstract val activityClass: KClass<*>

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        HLog.d(TAG, "onCreate()")

        gyroTiltListener = object : GyroTiltListener(this@SensorServiceBase) {
            override fun onTiltAxisZ(degrees: Int) {
                try {
                    val i = Intent(this@SensorServiceBase, activityClass.java)
                    i.action = Intent.ACTION_MAIN
                    i.addCategory(Intent.CATEGORY_LAUNCHER)
                    // NEW_TASK is needed because the start comes from a Service context rather
                    // than an Activity. SINGLE_TOP reuses the activity if it is already on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    startActivity(i)
                    stopSelf()
                    HLog.d(TAG, "onTiltAxisZ: " + degrees + " degrees")
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                    HLog.e(TAG, ex.toString())
                }
            }

            override fun onTiltAxisX(degrees: Int) {

            }

            override fun onTiltAxisY(degrees: Int) {

            }
        }

        startListener()
    }

    private fun startListener() {
        // Without a gyroscope the listener is dropped, so stopListener later does nothing.
        if (!gyroTiltListener!!.sensorAvailble()) {
            gyroTiltListener = null
        } else {
            gyroTiltListener?.enable()
        }
    }

    override fun onDestroy() {
        HLog.d(TAG, "onDestroy()")
        stopListener()
        super.onDestroy()
    }

    private fun stopListener() {
        gyroTiltListener?.disable()
    }

    companion object {
        private val TAG = SensorServiceBase::class.java.simpleName
    }
}
