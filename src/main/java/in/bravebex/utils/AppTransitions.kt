package `in`.bravebex.utils

import android.app.Activity
import android.content.Intent

import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseActivity

/**
 * The app's screens for IAppTransitions. VR and Daydream start the VR home and close the calling
 * screen. The shell, flat, category and settings screens are not part of this app, so those
 * transitions only log.
 */
class AppTransitions : IAppTransitions {
    companion object {
        private const val TAG = "AppTransitions"
    }

    override fun openVr(activity: Activity) {
        open(activity, "in.bravebex.launcher.MainActivity")
    }

    override fun openDaydream(activity: Activity) {
        open(activity, "in.bravebex.launcher.DayDreamMainActivity")
    }

    override fun openVrShell(activity: Activity) {
        HLog.d(TAG, "openVrShell: no shell screen in this app")
    }

    override fun openMobileShell(activity: Activity) {
        HLog.d(TAG, "openMobileShell: no shell screen in this app")
    }

    override fun openMobileShellLoginOnly(activity: Activity) {
        HLog.d(TAG, "openMobileShellLoginOnly: no shell screen in this app")
    }

    override fun openFlat(activity: Activity) {
        HLog.d(TAG, "openFlat: no flat screen in this app")
    }

    override fun openCategoryInterests(activity: BaseActivity, categoriesSelectedByDefault: Set<String>) {
        HLog.d(TAG, "openCategoryInterests: no category screen in this app")
    }

    override fun openSettings(activity: Activity, openPermissions: Boolean) {
        HLog.d(TAG, "openSettings: no settings screen in this app")
    }

    /**
     * By class name, as PlaylistDayDreamLauncherActivity starts the Daydream home.
     */
    private fun open(activity: Activity, className: String) {
        activity.startActivity(Intent().setClassName(activity, className))
        activity.finish()
    }
}
