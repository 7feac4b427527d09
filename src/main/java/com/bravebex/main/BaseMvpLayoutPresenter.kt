/*
 * Gives layout-scoped presenters the view and context that addView stores and a fresh host tag on
 * every attach. The presenter stays registered with the default EventBus only while its window is
 * visible and unregisters when it becomes invisible or gone. Subclasses post and read events,
 * including sticky ones, through the protected helpers.
 */
package com.bravebex.main

import android.content.Context
import android.os.Bundle

import com.bravebex.common.utils.HLog

import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException

import `in`.bravebex.social.data.SocialConstants

abstract class BaseMvpLayoutPresenter<out T : BaseMvpView> {

    var view: @UnsafeVariance T? = null
        private set
    var context: Context? = null
        private set
    /**
     * Takes a new value from the shared counter on each attach, so a reattached layout gets a
     * different tag.
     */
    var hostTag: Int = 0
        private set
    var handlerTag: Int = 0

    protected var eventBus: EventBus = EventBus.getDefault()
    /**
     * Must be set before the first subscribe. Once registered, subscribe does nothing, so a later
     * change has no effect until after an unsubscribe.
     */
    protected var hasStickyEvents: Boolean = false

    open fun addView(context: Context, v: @UnsafeVariance T) {
        this.context = context
        view = v
    }

    open fun onAttachedToWindow() {
        hostTag = SocialConstants.mNextId.incrementAndGet()
    }

    open fun onVisibleToWindow() {
        subscribe()
    }

    open fun onInvisibleToWindow() {
        unsubscribe()
    }

    open fun onGoneToWindow() {
        unsubscribe()
    }

    open fun onDetachedFromWindow() {

    }

    open fun onSaveInstanceState(): Bundle? = null

    open fun onRestoreInstanceState(state: Bundle?) {}

    /**
     * The isRegistered check makes repeated calls, such as invisible followed by gone, harmless.
     * Any EventBusException is logged instead of propagated.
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

    /**
     * With hasStickyEvents set, registerSticky also delivers matching sticky events that were
     * already posted. An EventBusException from registration is ignored and leaves the presenter
     * unregistered.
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
}
