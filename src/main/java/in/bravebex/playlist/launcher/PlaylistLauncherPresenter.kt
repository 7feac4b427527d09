/*
 * Binds LauncherPresenter to PlaylistLauncherView without adding any behaviour of its own.
 */
package `in`.bravebex.playlist.launcher

import `in`.bravebex.launcher.presenters.LauncherPresenter

class PlaylistLauncherPresenter : LauncherPresenter<PlaylistLauncherView>()
