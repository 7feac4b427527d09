/*
 * Defines a screen-level presenter driven by host lifecycle calls. onCreate stores the context and
 * draws a host tag, attachView stores the view, onStart subscribes to the event bus, and onStop
 * and onDestroy unsubscribe. isViewVisible follows resume/pause and the user-visible hint. The
 * host tag is written to and read back from the instance-state Bundle.
 */
package com.bravebex.main

import android.app.Application
import android.content.Context
import android.os.Bundle

import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.EventBusWrapper
import com.bravebex.infrastructure.IEventBus

import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException

import `in`.bravebex.social.data.SocialConstants

abstract class BaseMvpPresenter<out T : BaseMvpView>(
    protected val eventBus: IEventBus) {
    /**
     * Defaults to the global EventBus, wrapped to fit IEventBus.
     */
    constructor() : this(EventBusWrapper(EventBus.getDefault()))

    /**
     * Set by onResume, setUserVisibleHint(true) and onPause, whichever ran last.
     */
    protected var isViewVisible: Boolean = false
    protected var hasStickyEvents: Boolean = false

    var view: @UnsafeVariance T? = null
        private set
    var handlerTag: Int = 0
    var hostTag: Int = 0
        private set
    var context: Context? = null
        private set

    open fun onCreate(context: Context) {
        this.context = context
        // Each call draws the next value from the shared counter.
        hostTag = SocialConstants.mNextId.incrementAndGet()
    }

    /**
     * Skips registration if already registered. It uses sticky registration when hasStickyEvents
     * is set, and any EventBusException is swallowed.
     */
    fun subscribe() {
        try {
            if (!eventBus.isRegistered(this)) {
                if (hasStickyEvents) {
                    eventBus.registerSticky(this)
                } else {
                    eventBus.register(this)
                }
            }
        } catch (e: EventBusException) {
        }
    }

    open fun attachView(v: @UnsafeVariance T) {
        this.view = v
    }

    open fun onStart() {
        subscribe()
    }

    open fun onResume() {
        isViewVisible = true
    }

    open fun onPause() {
        isViewVisible = false
    }

    open fun onStop() {
        unsubscribe()
    }

    open fun setUserVisibleHint(isVisibleToUser: Boolean) {
        isViewVisible = isVisibleToUser
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onLongBackPressed(): Boolean {
        return false
    }

    /**
     * Safe to call again from onDestroy after onStop, because an unregistered presenter is
     * skipped. Exceptions are logged.
     */
    fun unsubscribe() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: EventBusException) {
            HLog.d("${javaClass.simpleName} is not unregistered from EventBus")
        }
    }

    open fun onDestroy() {
        unsubscribe()
    }

    /**
     * Requires onCreate to have run first, since context is null until then.
     */
    protected val application: Application
        get() = context!!.applicationContext as Application

    open fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(HOST_TAG_KEY, hostTag)
    }

    open fun onViewStateRestored(savedInstanceState: Bundle) {
        // getInt yields 0 when the key is absent. If this runs after onCreate, the saved tag
        // replaces the fresh one: saved 7, redrawn 12, result 7.
        hostTag = savedInstanceState.getInt(HOST_TAG_KEY)
    }

    companion object {
        private var HOST_TAG_KEY = "hostTag"
    }

    protected fun post(event: Any) {
        eventBus.post(event)
    }

    protected fun postSticky(event: Any) {
        eventBus.postSticky(event)
    }

    protected fun removeStickyEvent(event: Any) {
        eventBus.removeStickyEvent(event)
    }

    protected fun removeStickyEvent(event: Class<*>) {
        eventBus.removeStickyEvent(event)
    }

    protected fun <U> getStickyEvent(event: Class<U>): U? {
        return eventBus.getStickyEvent(event)
    }

    protected fun hasSubscriberForEvent(eventType: Class<*>): Boolean {
        return eventBus.hasSubscriberForEvent(eventType)
    }
}
