/*
 * Concrete launcher activity inheriting all behaviour from PlaylistDayDreamLauncherActivity
 * unchanged.
 */
package `in`.bravebex.launcher

import `in`.bravebex.playlist.launcher.PlaylistDayDreamLauncherActivity

class DayDreamLauncherActivity : PlaylistDayDreamLauncherActivity()
