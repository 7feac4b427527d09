/*
 * Starts the services a subclass lists, hands its injector to each created activity implementing
 * IEnrichableActivity, and keeps itself registered as a sticky EventBus subscriber. With
 * isolatedProcess set, onCreate and onTerminate only call super, and no lifecycle callbacks are
 * registered. Services are started in onCreate and the attempt repeats on every activity creation,
 * skipped while they count as started according to the isServicesStarted getter.
 */
package com.bravebex.main

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import com.bravebex.common.utils.HLog
import com.bravebex.ioc.IEnrichableActivity
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent
import de.greenrobot.event.EventBus
import io.michaelrocks.lightsaber.Injector
import kotlin.reflect.KClass

abstract class BaseApplication: MultiDexApplication(), Application.ActivityLifecycleCallbacks {
  /**
   * Read in onCreate, so it must hold its final value before that runs.
   */
  protected var isolatedProcess: Boolean = false
  protected val eventBus: EventBus = EventBus.getDefault()

  // Services only count as started while something still listens for authentication requests
  private var isServicesStarted: Boolean = false
    get() = field && eventBus.hasSubscriberForEvent(UserAuthenticatedRequestEvent::class.java)

  abstract val services: List<KClass<out Service>>

  abstract val injector: Injector

  companion object {
    val TAG = BaseApplication::class.java.simpleName
  }

  override fun onCreate() {
    if (isolatedProcess) {
      super.onCreate()
    } else {
      registerActivityLifecycleCallbacks(this)
      startServices()
      super.onCreate()

      if (!eventBus.isRegistered(this)) {
        // registerSticky also delivers at once the last sticky event of each type this class
        // subscribes to.
        eventBus.registerSticky(this)
      }
    }
  }

  override fun onTerminate() {
    if (isolatedProcess) {
      super.onTerminate()
    } else {
      if (eventBus.isRegistered(this)) {
        eventBus.unregister(this)
      }
      stopServices()

      super.onTerminate()
    }
  }

  override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    if (!isolatedProcess) {
      val enrichableActivity = activity as? IEnrichableActivity
      // Activities not implementing IEnrichableActivity make the safe cast null and get nothing.
      enrichableActivity?.appInjector = injector
      startServices()
    }
  }

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}

  private fun startServices() {
    if (isolatedProcess || isServicesStarted) {
      return
    }

    try {
      // If a start throws IllegalStateException, services earlier in the list are already started
      // but the flag stays false, so the next activity creation starts the whole list again.
      services.forEach { startService(Intent(applicationContext, it.java)) }
      isServicesStarted = true
    } catch (ignore: IllegalStateException) {
      HLog.e(TAG, ignore)
    }
  }

  private fun stopServices() {
    if (isolatedProcess || !isServicesStarted) {
      return
    }

    try {
      services.forEach { stopService(Intent(applicationContext, it.java)) }
      isServicesStarted = false
    } catch (ignore: IllegalStateException) {
      HLog.e(TAG, ignore)
    }
  }
}
