/*
 * Event-bus contract matching the EventBus methods forwarded by EventBusWrapper, so publishers and
 * subscribers can depend on an interface.
 */
package com.bravebex.infrastructure

interface IEventBus {
    fun hasSubscriberForEvent(eventType: Class<*>): Boolean
    fun isRegistered(listener: Any): Boolean
    fun removeStickyEvent(event: Any): Boolean
    fun <T> getStickyEvent(eventType: Class<T>): T?
    fun registerSticky(listener: Any)
    fun postSticky(event: Any)
    fun post(event: Any)
    fun register(listener: Any)
    fun unregister(listener: Any)
}
