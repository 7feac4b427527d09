/*
 * Concrete main activity inheriting all behaviour from PlaylistDayDreamMainActivity unchanged.
 */
package `in`.bravebex.launcher

import `in`.bravebex.playlist.launcher.PlaylistDayDreamMainActivity

class DayDreamMainActivity : PlaylistDayDreamMainActivity()
