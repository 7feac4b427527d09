package com.bravebex.main

import android.os.Bundle

/**
 * Activity side of the MVP base: the activity is created with its presenter and forwards its
 * lifecycle and saved state to it, as BaseMvpFragment does for fragments.
 */
abstract class BaseMvpActivity<K : BaseMvpView, T : BaseMvpPresenter<K>> : BaseActivity() {
  /**
   * Lazy, so a subclass may reach it before super.onCreate; it is created on first use.
   */
  protected val presenter: T by lazy { createPresenter() }

  protected abstract val baseView: K

  protected abstract fun createPresenter(): T

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    presenter.onCreate(this)
    // The content view is set by BaseActivity.onCreate, so the view is attached after it exists.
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

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    presenter.onSaveInstanceState(outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    presenter.onViewStateRestored(savedInstanceState)
  }
}
