/*
 * Hosts fragments in one container, R.id.fragment_container inside layoutId, and shows toasts
 * posted as ToastEvent on the default EventBus. On a first start, onCreate places the fragment
 * from createFragment with no back-stack entry, so it is the root that backToHomeFragment returns
 * to. The navigation helpers all go through supportFragmentManager and differ only in whether they
 * replace or add, and whether they push a back-stack entry. The activity is registered with
 * EventBus only between onStart and onStop, so toasts appear just while it is visible; appInjector
 * is filled by BaseApplication when the activity is created.
 */
package com.bravebex.main

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.bravebex.common.utils.HLog
import com.bravebex.events.ToastEvent
import com.bravebex.ioc.IEnrichableActivity
import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException
import `in`.bravebex.launchers.base.R
import io.michaelrocks.lightsaber.Injector

abstract class BaseActivity: AppCompatActivity(), IEnrichableActivity {
  override lateinit var appInjector: Injector

  private val eventBus: EventBus = EventBus.getDefault()

  companion object {
    private val TAG = BaseActivity::class.java.simpleName
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(layoutId)
    // Skipped after recreation, because the fragment manager restores the saved fragments itself
    // and a new replace would discard the restored one.
    if(savedInstanceState == null) {
      val fragment = createFragment()
      if(fragment != null) {
          replaceFragment(fragment, false)
      }
    }
  }

  protected open val layoutId: Int
    get() = R.layout.activity_base

  fun replaceFragment(fragment: Fragment, withBackStack: Boolean) {
    replaceFragment(fragment, fragment::class.java.canonicalName, withBackStack)
  }

  fun replaceFragment(fragment: Fragment, name: String, withBackStack: Boolean) {
    val transaction = supportFragmentManager.beginTransaction()
    // replace removes whatever is in the container; with a back-stack entry, popping it brings the
    // previous fragment back.
    transaction.replace(R.id.fragment_container, fragment)
    if(withBackStack) {
      transaction.addToBackStack(name)
    }
    transaction.commit()
  }

  /**
   * Adds on top of the current fragments and always pushes a back-stack entry, so removeFragment
   * undoes it; an empty tag adds the fragment untagged, and isFragmentExist then cannot find it.
   */
  fun addFragment(fragment: Fragment, tag: String = "", transit: Int = FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
    supportFragmentManager.beginTransaction()
      .apply {
        if (tag.isNotEmpty()) {
          add(R.id.fragment_container, fragment, tag)
        } else {
          add(R.id.fragment_container, fragment)
        }
      }
      .setTransition(transit)
      .addToBackStack(fragment::class.java.canonicalName)
      .commit()
  }

  /**
   * A missing fragment yields null, and null == false is false, so only a found fragment that is
   * not being removed gives true.
   */
  fun isFragmentExist(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.isRemoving == false

  fun getCurrentFragment() : Fragment? {
    return supportFragmentManager.findFragmentById(R.id.fragment_container)
  }

  fun removeFragment() {
    supportFragmentManager.popBackStackImmediate()
  }

  fun backToHomeFragment() {
    val fragmentManager = supportFragmentManager
    val count = fragmentManager.backStackEntryCount
    if (count > 0) {
      // Popping inclusively from the first entry, for example with 3 entries, removes all 3 and
      // leaves the state before any back-stack transaction; with 0 entries nothing happens.
      val entry = fragmentManager.getBackStackEntryAt(0)
      fragmentManager.popBackStackImmediate(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
  }

  fun setFragment(fragment: Fragment) {
    // A null name with POP_BACK_STACK_INCLUSIVE pops the whole stack, then the replace with no
    // entry makes this fragment the new root.
    supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    replaceFragment(fragment, false)
  }

  fun getBackStackEntryCount(): Int {
    return supportFragmentManager.backStackEntryCount
  }

  protected abstract fun createFragment(): Fragment?

  open fun showLoading(show: Boolean) {
    if(show) {
      showLoading(-1)
    } else {
      hideLoading()
    }
  }

  /**
   * Empty hooks for subclasses; showLoading(true) arrives here with -1.
   */
  open fun showLoading(messageId: Int = -1) {

  }

  open fun hideLoading() {

  }

  fun hideKeyBoardIfOptions() {
    val view = currentFocus
    if (view != null) {
      val binder = view.windowToken
      if (binder != null) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
      }
    }
  }

  override fun onStart() {
    try {
      // Checking first avoids registering twice, which EventBus rejects with an EventBusException.
      if (!eventBus.isRegistered(this)) {
        eventBus.register(this)
      }
    } catch (ex: EventBusException) {
    }

    super.onStart()
  }

  override fun onStop() {
    try {
      if (eventBus.isRegistered(this)) {
        eventBus.unregister(this)
      }
    } catch (ex: EventBusException) {
      HLog.d(TAG, TAG + " is not unregistered from EventBus")
    }

    super.onStop()
  }

  fun onEventMainThread(event: ToastEvent) {
    try {
      // A positive resource id wins over the text, and with neither nothing is shown; EventBus
      // calls this on the main thread because of the onEventMainThread name.
      if (event.messageId > 0) {
        Toast.makeText(this, event.messageId, event.duration).show()
      } else if (!TextUtils.isEmpty(event.message)) {
        Toast.makeText(this, event.message, event.duration).show()
      }
    } catch (ex: Exception) {
      HLog.e(TAG, ex)
    }
  }
}
