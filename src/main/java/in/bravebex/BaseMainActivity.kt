package `in`.bravebex

import android.os.Bundle

import com.bravebex.common.events.CommonConfigurationEvent
import com.bravebex.common.events.ExitFromVrEvent
import com.bravebex.common.events.PermissionsRequestEvent
import com.bravebex.common.events.ShowExitFromVrEvent
import com.bravebex.common.framework.SceneActivity
import com.bravebex.common.framework.Utilities
import com.bravebex.common.logging.IActionTracker
import com.bravebex.common.scenes.ExitFromVrScene

import `in`.bravebex.launcher.Constants
import `in`.bravebex.launcher.setProperty

/**
 * The VR host activity of the app: a SceneActivity that tells the scenes which viewer it runs on,
 * and leaves VR when asked to (a missing permission is granted in the launcher's permission step).
 */
open class BaseMainActivity(actionTracker: IActionTracker) : SceneActivity(actionTracker) {
    /** Kotlin's name for SceneActivity's isMagnetEnabled/setMagnetEnabled pair. */
    var magnetEnabled: Boolean
        get() = isMagnetEnabled
        @JvmName("updateMagnetEnabled")
        set(value) {
            isMagnetEnabled = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventBus.postSticky(CommonConfigurationEvent(Utilities.getViewerType(this)))
    }

    fun onEventMainThread(event: PermissionsRequestEvent) {
        onEventMainThread(ShowExitFromVrEvent(ExitFromVrEvent.PERMISSIONS_TYPE))
    }

    fun onEventMainThread(event: ShowExitFromVrEvent) {
        sceneManager.show(ExitFromVrScene(sceneManager, resourcesManager, soundManager).apply { setExitType(event.enterType) })
    }

    fun onEventMainThread(event: ExitFromVrEvent) {
        if (event.enterType == ExitFromVrEvent.PERMISSIONS_TYPE) {
            // The launcher's permission step shows again for what is still missing.
            setProperty(Constants.PERMISSIONS_SHOWN, false)
            startActivity(packageManager.getLaunchIntentForPackage(packageName))
            finish()
        } else {
            actionCloseApp()
        }
    }
}
