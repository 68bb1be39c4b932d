/*
 * Each of the three post helpers builds the matching payload class below from its arguments and
 * publishes it, wrapped in an Event, through EventBus.instance. Only KeyChanged carries the new
 * value.
 */
package com.calletro.storage.api.events

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.EventBusType
import com.calletro.storage.api.Storages
import eventbus.Event

/**
 * Posts storage changes on the default broker of the event bus, with source [TAG]; the payload
 * names the storage by its type id.
 */
object StorageEvents {

    const val TAG = "StorageEvents"

    /**
     * The bus type names are built from TAG, as in "StorageEvents.KeyChanged", so changing TAG
     * renames all three types on the bus.
     */
    @EventBusType(name = "$TAG.KeyChanged")
    data class KeyChanged(val key: String, val namespace: String, val storage: String, val value: String)

    @EventBusType(name = "$TAG.KeyRemoved")
    data class KeyRemoved(val key: String, val namespace: String, val storage: String)

    @EventBusType(name = "$TAG.NamespaceRemoved")
    data class NamespaceRemoved(val namespace: String, val storage: String)

    fun postKeyChanged(key: String, namespace: String, type: Storages.StorageType, value: String) =
        EventBus.instance.publish(Event(KeyChanged(key, namespace, type.id, value), TAG))

    fun postKeyRemoved(key: String, namespace: String, type: Storages.StorageType) =
        EventBus.instance.publish(Event(KeyRemoved(key, namespace, type.id), TAG))

    fun postNamespaceRemoved(namespace: String, type: Storages.StorageType) =
        EventBus.instance.publish(Event(NamespaceRemoved(namespace, type.id), TAG))
}
