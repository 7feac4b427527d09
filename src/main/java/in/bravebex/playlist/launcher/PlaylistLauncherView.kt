/*
 * View contract of the playlist launcher; adds no members to LauncherView.
 */
package `in`.bravebex.playlist.launcher

import `in`.bravebex.launcher.views.LauncherView

interface PlaylistLauncherView : LauncherView
