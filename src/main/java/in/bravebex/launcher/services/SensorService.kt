package `in`.bravebex.launcher.services

import `in`.bravebex.launcher.MainActivity

/**
 * The app's tilt-to-VR service: opens the VR home when the phone is tilted about Z.
 */
class SensorService : SensorServiceBase() {
    override val activityClass = MainActivity::class
}
