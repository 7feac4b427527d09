/*
 * Redirects the launch intent to DayDreamMainActivity in this package, starts it and finishes,
 * logging any failure instead of crashing.
 */
package `in`.bravebex.playlist.launcher

import android.content.Intent
import android.os.Bundle

import com.bravebex.common.utils.HLog

open class PlaylistDayDreamLauncherActivity : PlaylistLauncherActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            intent.setClassName(packageName, "in.bravebex.launcher.DayDreamMainActivity")
            startActivity(intent)
            finish()
        } catch (error: Exception) {
            HLog.e("DayDreamLauncherActivity", error)
        }
        // Runs even after finish() or a failure, as Android requires super.onCreate.
        super.onCreate(savedInstanceState)
    }
}
