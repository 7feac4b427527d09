/*
 * Open main activity inheriting PlaylistMainActivity unchanged, so subclasses may extend it.
 */
package `in`.bravebex.launcher

import `in`.bravebex.playlist.launcher.PlaylistMainActivity

open class MainActivity : PlaylistMainActivity()
