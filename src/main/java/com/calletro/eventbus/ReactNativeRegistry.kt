/*
 * Bridges React Native subscription requests to the bus. A request maps each source to an array of
 * event type names, and one RoutingReceiver per (source, type) pair is subscribed on the default
 * broker on the main thread. Delivered events are rewrapped and passed to the router with the
 * subscription ID, so the caller can tell subscriptions apart. Every outcome is reported through
 * the given Promise, and failures are also logged. subscribe, unsubscribe and clear are
 * synchronized on this instance.
 */
package com.calletro.eventbus

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import eventbus.Event
import eventbus.EventHolder
import eventbus.EventReceiver
import io.reactivex.android.schedulers.AndroidSchedulers

class ReactNativeRegistry(val eventBus: EventBus){

    interface IEventRouter {
        fun routeEvent(subscriptionID: String, event: Event<*>)
    }

    class RoutingReceiver(private val router: IEventRouter, private val subscriptionID: String, type: String, source: String) : EventReceiver(type, source) {

        override fun handle(eventHolder: EventHolder<*>) {
            router.routeEvent(subscriptionID, eventHolder.rewrap())
        }
    }

    /**
     * Subscription ID to (source to receivers).
     */
    private val subscriptions = LinkedHashMap<String, MutableMap<String, List<EventReceiver>>>()

    private fun rejectWithError(promise: Promise, message: String, error: Throwable? = null) {
        APLogger.error("ReactNativeEventBusBridge",message)
        promise.reject("ReactNativeEventBusBridge", message, error)
    }

    @Synchronized
    fun subscribe(subscriptionID: String, readableMap: ReadableMap, router: IEventRouter, resultPromise: Promise) {
        // A repeated ID is rejected before any receiver is built or subscribed.
        if (subscriptions.containsKey(subscriptionID)) {
            rejectWithError(resultPromise, "Subscription $subscriptionID already exist")
            return
        }

        val typesMap = LinkedHashMap<String, List<EventReceiver>>()
        try {
            // Each key of the map is a source, mapped to an array of event types
            readableMap.keySetIterator().let { sourcesIterator ->
                while (sourcesIterator.hasNextKey()) {
                    val source = sourcesIterator.nextKey()
                    // A missing array or a non-string entry throws here, and the catch turns that
                    // into a rejection.
                    val receivers = readableMap.getArray(source)!!
                        .toArrayList()
                        .map { it as String }.map {type -> RoutingReceiver(router, subscriptionID, type, source) }
                    // Receivers are added to the default broker as they are built; if a later
                    // source fails, the catch below unsubscribes the earlier ones.
                    receivers.forEach { eventBus.subscribe(it, EventBus.brokerDefault, AndroidSchedulers.mainThread()) }
                    typesMap.put(source, receivers)
                }
            }
            subscriptions.put(subscriptionID, typesMap)
            resultPromise.resolve(subscriptionID)
        } catch (err: Exception) {
            unsubscribeAll(typesMap)
            rejectWithError(resultPromise, "Subscribe $subscriptionID failed", err)
        }
    }

    @Synchronized
    fun unsubscribe(subscriptionID: String, resultPromise: Promise) {
        // The ID is removed before unsubscribing, so it is forgotten even if unsubscribing fails
        // partway.
        val typesMap = subscriptions.remove(subscriptionID)
        if (typesMap == null) {
            rejectWithError(resultPromise, "Subscription $subscriptionID does not exist")
            return
        }

        try{
            unsubscribeAll(typesMap)
            resultPromise.resolve(true)
        }catch(err: Exception) {
            rejectWithError(resultPromise, "Unsubscribe $subscriptionID failed", err)
        }
    }

    /**
     * Relies on the default broker argument of eventBus.unsubscribe, matching where subscribe
     * placed every receiver.
     */
    fun unsubscribeAll(map: Map<String, List<EventReceiver>>) {
        map.forEach {
            it.value.forEach { receiver -> eventBus.unsubscribe(receiver)  }
        }
    }

    @Synchronized
    fun clear() {
        // Unsubscribes every stored receiver before dropping all IDs.
        subscriptions.values.forEach { unsubscribeAll(it) }
        subscriptions.clear()
    }

}
