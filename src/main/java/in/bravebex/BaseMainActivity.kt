package `in`.bravebex

import android.os.Bundle

import com.bravebex.common.events.CommonConfigurationEvent
import com.bravebex.common.framework.SceneActivity
import com.bravebex.common.framework.Utilities
import com.bravebex.common.logging.IActionTracker

/**
 * The VR host activity of the app: a SceneActivity that tells the scenes which viewer it runs on.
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
}
