package `in`.bravebex.launcher

import android.view.ViewGroup

import com.bravebex.BravebexContext
import com.bravebex.browser.events.ChromiumEvent
import com.bravebex.browser.events.ChromiumResultEvent
import com.bravebex.browser.scenes.ChromiumScene
import com.bravebex.common.framework.Scene
import com.bravebex.common.utils.HLog

import org.chromium.ui.base.WindowAndroid

/**
 * The VR web browser on the Chromium content shell, and the host of its shell views.
 */
open class ChromiumMainActivity : MainActivity() {

    override fun createScene(): Scene = ChromiumScene(bravebexContext()).apply { isBackActionAvailable = false }

    protected fun bravebexContext() = BravebexContext(sceneManager, resourcesManager, soundManager)

    /**
     * Runs on the main thread. Command 1 adds the shell manager's view at index 0, beneath the
     * GvrView, at the requested size, gives it a window and answers with status 1. Command 2
     * removes and destroys it and answers with status 2. A failure is logged and answered with
     * status 3.
     */
    fun onEventMainThread(event: ChromiumEvent) {
        val shellManager = event.view ?: return
        try {
            when (event.command) {
                ChromiumEvent.COMMAND_ADD_CHROMIUM -> {
                    shellManager.tag = event.tag
                    layout.addView(shellManager, 0, ViewGroup.LayoutParams(event.width, event.height))
                    shellManager.setWindow(WindowAndroid(this))
                    eventBus.post(ChromiumResultEvent(ChromiumResultEvent.STATUS_ADDED))
                }
                ChromiumEvent.COMMAND_REMOVE -> {
                    layout.removeView(shellManager)
                    shellManager.destroy()
                    eventBus.post(ChromiumResultEvent(ChromiumResultEvent.STATUS_REMOVED))
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
            eventBus.post(ChromiumResultEvent(ChromiumResultEvent.STATUS_FAILED))
        }
    }

    companion object {
        private const val TAG = "ChromiumMainActivity"
    }
}
