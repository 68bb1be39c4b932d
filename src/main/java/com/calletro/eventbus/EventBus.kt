/*
 * Routes events to receivers through named brokers. Each broker is an EventDispatcher created on
 * first use of its name and kept for the bus's lifetime. Subscribing and publishing create a
 * missing broker, while unsubscribing requires it to exist already. The companion holds one shared
 * bus and the three registries built on it.
 */
package com.calletro.eventbus

import eventbus.Event
import eventbus.EventDispatcher
import eventbus.EventReceiver
import eventbus.SubscriberRegistry
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

class EventBus {

    companion object {
        const val brokerDefault = "default"
        const val sourceAny = ""

        @JvmStatic
        val instance = EventBus()
        @JvmStatic
        val objectsRegistry = SubscriberRegistry(instance)
        @JvmStatic
        val callbackRegistry = CallbackRegistry(instance)
        @JvmStatic
        val reactNativeRegistry = ReactNativeRegistry(instance)
    }

    private val brokers = LinkedHashMap<String, EventDispatcher>()

    fun getOrCreateBroker(broker: String): EventDispatcher {
        synchronized(brokers) {
            return brokers.getOrPut(broker) {EventDispatcher()}
        }
    }

    internal fun subscribe(receiver: EventReceiver, broker: String, scheduler: Scheduler): Disposable {
        val eventDispatcher = getOrCreateBroker(broker)
        // Subscribing locks the dispatcher, while unsubscribe locks the broker map instead.
        synchronized(eventDispatcher) {
            return eventDispatcher.subscribe(receiver, scheduler)
        }
    }

    internal fun unsubscribe(receiver: EventReceiver, broker: String = brokerDefault) {
        synchronized(brokers) {
            // Throws rather than creating a broker, because a receiver can only be on a broker
            // that subscribe has already created.
            val eventDispatcher = brokers[broker] ?: throw IllegalStateException("Broker $broker does not exists")
            eventDispatcher.unsubscribe(receiver)
        }
    }

    fun publish(event: Event<*>, broker: String=brokerDefault) {
        @Suppress("UNCHECKED_CAST")
        getOrCreateBroker(broker).post(event as Event<Any>)
    }

}
