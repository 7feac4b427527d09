/*
 * Adapts a greenrobot EventBus to the IEventBus interface by forwarding each call unchanged to the
 * wrapped instance. Callers can then depend on the interface and receive another implementation
 * instead.
 */
package com.bravebex.infrastructure

import de.greenrobot.event.EventBus

class EventBusWrapper(val eventBus: EventBus): IEventBus {

    override fun hasSubscriberForEvent(eventType: Class<*>): Boolean {
        return eventBus.hasSubscriberForEvent(eventType)
    }

    override fun isRegistered(item: Any): Boolean {
        return eventBus.isRegistered(item)
    }

    override fun removeStickyEvent(event: Any): Boolean {
        return eventBus.removeStickyEvent(event)
    }

    override fun <T> getStickyEvent(eventType: Class<T>): T? {
        return eventBus.getStickyEvent(eventType)
    }

    /**
     * Registers the listener and also delivers any sticky events it subscribes to that were
     * already posted.
     */
    override fun registerSticky(listener: Any) {
        eventBus.registerSticky(listener)
    }

    override fun postSticky(event: Any) {
        eventBus.postSticky(event)
    }

    override fun post(event: Any) {
        eventBus.post(event)
    }

    override fun register(item: Any) {
        eventBus.register(item)
    }

    override fun unregister(item: Any) {
        eventBus.unregister(item)
    }

}
