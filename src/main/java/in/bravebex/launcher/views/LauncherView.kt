/*
 * Marker view contract adding no operations beyond those of BaseMvpView.
 */
package `in`.bravebex.launcher.views

import com.bravebex.main.BaseMvpView

interface LauncherView : BaseMvpView
