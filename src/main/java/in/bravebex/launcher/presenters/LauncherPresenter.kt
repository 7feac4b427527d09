/*
 * Generic presenter for LauncherView that adds nothing beyond BaseMvpPresenter.
 */
package `in`.bravebex.launcher.presenters

import com.bravebex.main.BaseMvpPresenter
import `in`.bravebex.launcher.views.LauncherView

open class LauncherPresenter<T : LauncherView> : BaseMvpPresenter<T>() {
}
