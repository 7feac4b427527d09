package `in`.bravebex.playlist.launcher

import android.os.Bundle

open class PlaylistDayDreamMainActivity : PlaylistMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        magnetEnabled = false
    }
}
