/*
 * Ties a fragment to a presenter T that drives a view K, and optionally installs the toolbar found
 * in its layout as the action bar. The presenter is built lazily by createPresenter on its first
 * use in onCreate, receives the activity there and baseView in onActivityCreated, and gets the
 * other lifecycle calls after super when starting and before super when stopping. Back handling,
 * from the hardware key or the toolbar's up button, asks this presenter and then each
 * BaseMvpFragment parent in turn, and falls back to the activity's back when none accepts it.
 */
package com.bravebex.main

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import `in`.bravebex.launchers.base.R
import io.michaelrocks.lightsaber.Injector

abstract class BaseMvpFragment<K : BaseMvpView, T : BaseMvpPresenter<K>> : Fragment() {
  private var toolbar: Toolbar? = null
  /**
   * Created on first access in onCreate, so createPresenter must not depend on the view or on
   * onActivityCreated.
   */
  protected val presenter: T by lazy{ createPresenter() }
  protected open val customView: View? = null
  /**
   * Used only when an action bar exists, the up button is off and the value is positive; the
   * default -1 sets no icon.
   */
  protected var icon: Int = -1

  override fun getContext(): Context {
    // super.getContext() is null while detached, so the cast throws; call this only while
    // attached.
    return super.getContext() as Context
  }

  protected val appInjector: Injector
    get() = baseActivity.appInjector

  companion object {
      val HANDLER_TAG_KEY = "handlerTag"
  }

  protected open val title: CharSequence
    get() = baseActivity.title

  protected val baseActivity: BaseActivity
    get() = activity as BaseActivity

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    presenter.onCreate(baseActivity)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(contentResId, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val toolbar = getToolbar()
    if (toolbar != null) {
      toolbar.setVisible(needToolbar())
      if (needToolbar()) {
        val activity = baseActivity
        activity.setSupportActionBar(toolbar)
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
          if (needsUpButton()) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            toolbar.setNavigationOnClickListener({ onHomePressed() })

            // The long click returns what the back chain returns, so it is consumed only when
            // something handled it.
            toolbar.getNavButton()?.setOnLongClickListener({
              return@setOnLongClickListener onLongBackPressed()
            })

          } else if (icon > 0) {
            actionBar.setIcon(icon)
          }
          // Options menu, title and custom view are set only when the toolbar became the action
          // bar; a null or empty title becomes an empty string.
          this.setHasOptionsMenu(true)
          val title = this.title
          actionBar.setTitle(if (TextUtils.isEmpty(title)) "" else title)
          val customView = this.customView
          actionBar.setDisplayShowCustomEnabled(customView != null)
          if (customView != null) {
            actionBar.setCustomView(customView, ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
          }
        }
      }
    }

    // Focus lets the root view receive key events, so the back-key listener below can run.
    view.isFocusableInTouchMode = true
    view.requestFocus()
    var longBackFellBack = false
    // Short press: DOWN is not consumed and UP runs onBackPressed, whose false result leaves the
    // back key to the activity. Held press: the repeats reach a DOWN marked as a long press, which
    // runs the long-back chain.
    view.setOnKeyListener { _, keyCode, event ->
      var result = false

      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.action == KeyEvent.ACTION_DOWN) {
          // A long press nobody handles falls back to a normal back, and its ACTION_UP is then
          // consumed. ACTION_UP is handled separately otherwise, also after a handled long press.
          // A short ACTION_DOWN is not consumed.
          if (event.repeatCount == 0) {
            longBackFellBack = false
          }
          if (event.isLongPress) {
            if (!onLongBackPressed()){
              longBackFellBack = true
              onHomePressed()
            }
            result = true
          }
        } else if(event.action == KeyEvent.ACTION_UP) {
          if (longBackFellBack) {
            longBackFellBack = false
            result = true
          } else {
            result = onBackPressed()
          }
        }
      }
      result}
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    presenter.onSaveInstanceState(outState)
  }

  override fun onViewStateRestored(savedInstanceState: Bundle?) {
    super.onViewStateRestored(savedInstanceState)
    savedInstanceState?.apply {
      // The presenter is told of restored state only when a bundle was saved.
      presenter.onViewStateRestored(savedInstanceState)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    presenter.attachView(baseView)
  }

  override fun onStart() {
    super.onStart()
    presenter.onStart()
  }

  override fun onResume() {
    super.onResume()
    presenter.onResume()
  }

  override fun onPause() {
    presenter.onPause()
    super.onPause()
  }

  override fun onStop() {
    presenter.onStop()
    super.onStop()
  }

  override fun onDestroy() {
    presenter.onDestroy()
    super.onDestroy()
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // The hint can arrive before the fragment is added; the check keeps the lazy presenter from
    // being created and called that early.
    if(isAdded) {
      presenter.setUserVisibleHint(isVisibleToUser)
    }
  }

  protected abstract val contentResId: Int

  protected abstract val baseView: K

  protected open fun needToolbar(): Boolean {
    return false
  }

  protected open fun needsUpButton(): Boolean {
    return true
  }

  protected fun onHomePressed() {
    hideKeyBoardIfOptions()
    if (!onBackPressed()) {
      // Only when neither the presenters nor the parents handle back does the activity's own back
      // run.
      baseActivity.onBackPressed()
    }
  }

  protected fun onLongBackPressed(): Boolean {
    // Chain: this presenter first, then the parent fragment recursively; a parent that is not a
    // BaseMvpFragment, or no parent at all, ends the chain with false.
    return presenter.onLongBackPressed() || parentFragment?.let {
      return if (it is BaseMvpFragment<*, *>) {
        it.onLongBackPressed()
      } else false
    } ?: false
  }

  protected fun onBackPressed(): Boolean {
    return presenter.onBackPressed() || parentFragment?.let {
      return if (it is BaseMvpFragment<*, *>) {
        it.onBackPressed()
      } else false
    } ?: false
  }

  protected abstract fun createPresenter(): T

  protected fun hideKeyBoardIfOptions() {
    if (activity != null) {
      baseActivity.hideKeyBoardIfOptions()
      view?.requestFocus()
    }
  }

  protected open fun setToolbar(toolbar: Toolbar?) {
    this.toolbar = toolbar
  }

  protected open fun getToolbar(): Toolbar? {
    // Searches the fragment's own view; before onCreateView, or when the layout has no
    // toolbarView, it returns null and onViewCreated skips toolbar setup.
    return getView()?.findViewById<Toolbar?>(R.id.toolbarView)
  }

}
