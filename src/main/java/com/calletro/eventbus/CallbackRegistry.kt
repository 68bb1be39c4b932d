/*
 * Lets plain callback objects receive typed events. Each subscription wraps an ICallbackReceiver
 * in a CallbackSubscription, registers it with the EventBus on a named broker and scheduler, and
 * records it under the receiver and a (type, source, broker) key. Removal looks up that record to
 * hand the same wrapper back to the bus, so unsubscribing needs the same type, source and broker
 * used when subscribing. Every read and write of the record map happens under a lock on that map.
 */
package com.calletro.eventbus

import io.reactivex.Scheduler
import eventbus.Event
import eventbus.EventHolder
import eventbus.EventReceiver
import io.reactivex.android.schedulers.AndroidSchedulers

class CallbackRegistry(val eventBus: EventBus) {

    interface ICallbackReceiver<T> {
        fun receive(event: Event<T>)
    }

    class CallbackSubscription<T : Any> (
            private val receiver: ICallbackReceiver<T>,
            private val cls: Class<T>,
            type: String,
            source: String
    ) : EventReceiver(type, source) {

        override fun handle(eventHolder: EventHolder<*>) {
            // Converts the held event to cls so the receiver gets an Event<T>.
            receiver.receive(eventHolder.convertEvent(cls))
        }

    }

    /**
     * Identifies one subscription of a receiver. Data-class equality lets a second add with the
     * same type, source and broker be caught as a duplicate.
     */
    data class CallbackSubscriptionKey(
            val type: String,
            val source: String,
            val broker: String
    )

    /**
     * Receiver to (key to wrapper), keyed by the receiver object itself. A receiver's inner map is
     * dropped once its last subscription is removed.
     */
    private val callbacksByReceiver = LinkedHashMap<Any, MutableMap<CallbackSubscriptionKey, CallbackSubscription<*>>>()

    fun <T : Any> addSubscription(type:String, receiver: ICallbackReceiver<T>, cls: Class<T>, source: String, broker: String, scheduler: Scheduler) {
        synchronized(callbacksByReceiver) {
            val callbacksMap = callbacksByReceiver.getOrPut(receiver) { LinkedHashMap() }
            val key = CallbackSubscriptionKey(type, source, broker)
            // Duplicates throw before anything is subscribed on the bus.
            if (callbacksMap.containsKey(key)) {
                throw IllegalStateException("Callback is already subscribed to $key")
            }

            val callbackSubscription = CallbackSubscription(receiver = receiver, cls = cls, type = type, source = source)

            eventBus.subscribe(callbackSubscription, broker, scheduler)
            // Recorded only after the bus subscribe succeeds, so a throwing subscribe leaves no
            // key behind.
            callbacksMap[key] = callbackSubscription
        }
    }

    fun removeSubscription(type: String, receiver: ICallbackReceiver<*>, source: String, broker: String) {
        synchronized(callbacksByReceiver) {
            // An unknown receiver and an unknown key for a known receiver fail with different
            // messages.
            val callbacksMap = callbacksByReceiver[receiver] ?: throw IllegalStateException("Callback is not subscribed")
            val key = CallbackSubscriptionKey(type, source, broker)
            val callbackSubscription = callbacksMap.remove(key) ?: throw IllegalStateException("Callback is not registered as receiver for $key")
            eventBus.unsubscribe(callbackSubscription, broker)

            if (callbacksMap.isEmpty()) {
                callbacksByReceiver.remove(receiver)
            }
        }
    }

    inline fun <reified T : Any> subscribeCallback(receiver: ICallbackReceiver<T>, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) {
        // The event type is derived from T's class, and the defaults are any source, the default
        // broker and the main thread.
        val type = Event.getEventType(T::class.java)
        addSubscription(type, receiver, T::class.java, source, broker, scheduler)
    }

    inline fun <reified T : Any> subscribeCallback(type: String, receiver: ICallbackReceiver<T>, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) {
        addSubscription(type, receiver, T::class.java, source, broker, scheduler)
    }

    fun <T : Any> subscribeCallback(type: String, receiver: ICallbackReceiver<T>, cls: Class<T>, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) {
        addSubscription(type, receiver, cls, source, broker, scheduler)
    }

    fun unsubscribeCallback(type: String, receiver: ICallbackReceiver<*>, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault) {
        removeSubscription(type, receiver, source, broker)
    }

}
