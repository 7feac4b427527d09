/*
 * Abstract base for launcher screens that connects a LauncherView to its presenter through
 * BaseMvpActivity, with a single-frame layout and empty progress hooks. Before the base onCreate
 * runs, it either sets new-task and clear-task flags on an intent that carries a type or data, or
 * bumps the stored "executecount" value.
 */
package `in`.bravebex.launcher.activities

import android.content.Intent
import android.os.Bundle

import com.bravebex.main.BaseMvpActivity

import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.presenters.LauncherPresenter
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launcher.views.LauncherView
import `in`.bravebex.launchers.base.R

abstract class LauncherActivity<K : LauncherView, T : LauncherPresenter<K>> : BaseMvpActivity<K, T>(), LauncherView {
    override val layoutId = R.layout.activity_single_frame
    override fun showProgress() {}
    override fun hideProgress() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        if (hasIntentData()) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        } else {
            // Only launches with neither type nor data are counted, and the value written is the
            // value read plus one, so a read of -1 stores 0.
            setProperty("executecount", getProperty("executecount", -1) + 1)
        }
        super.onCreate(savedInstanceState)
    }

    abstract fun onNextFragment()

    open fun startMobileFragments() {}

    /**
     * True when the intent has a MIME type, a data URI, or both.
     */
    protected fun hasIntentData() = intent.type != null || intent.data != null
}
