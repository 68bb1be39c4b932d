/*
 * Maps each StorageType id to its IStorage backend; storages is a var, so the whole map can be
 * replaced.
 */
package com.calletro.storage.api

object Storages {
    enum class StorageType(val id: String) {
        session("session"), local("local"), secure("secure")
    }

    var storages: Map<String, IStorage> = mapOf(
            StorageType.session.id to StorageSession(),
            StorageType.local.id to StorageLocal(),
            StorageType.secure.id to StorageLocalSecure()
    )
}
