/*
 * Caches HTTP GET bodies in LocalStorage under a namespace, keyed by caller-chosen keys and
 * checked by etag. fetch loads the stored entry and drops it if its source url differs. It returns
 * the entry without a request when the in-memory etag index matches it. Otherwise it sends an
 * If-None-Match request, keeping the stored value on a not-modified answer or storing the new
 * body. Only cache fills the index and initialize empties it, so entries the index lacks are
 * revalidated at their next fetch.
 */
package com.calletro.loader

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.getEtag
import com.calletro.util.server.isNonModified
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class LoaderCache(private val namespace: String) {
    /**
     * etag is null when the response had none; takenFromCache is true for index hits and for
     * not-modified answers alike.
     */
    data class FetchResult(
            @SerializedName("value")
            val value: String,
            @SerializedName("etag")
            val etag: String?,
            @SerializedName("takenFromCache")
            val takenFromCache: Boolean
    )

    /**
     * Mirrors the JSON written by cache so Gson can parse it; url is null when cache got none.
     */
    data class CachedEntry(
        @SerializedName("value")
        val value: String,
        @SerializedName("etag")
        val etag: String,
        @SerializedName("date")
        val date: Long,
        @SerializedName("url")
        val url: String?
    )

    /**
     * Key to the etag last stored through this instance; guarded by its own lock together with the
     * storage writes.
     */
    private val cacheIndex = mutableMapOf<String, String>()

    /**
     * An entry without an etag could never be revalidated, so nothing is stored; the caller still
     * returns the fresh body.
     */
    private fun cacheIfNotEmpty(key: String, body: String?, etag: String?, url: String?) {
        if (body.isNullOrEmpty()) {
            APLogger.warn(TAG, "Trying to cache data with missing body key $key url $url")
            return
        }
        if (etag.isNullOrEmpty()) {
            APLogger.warn(TAG, "Trying to cache data with missing etag key $key url $url")
            return
        }
        cache(key, body, etag, url)
    }


    fun fetch(url: String, cacheKey: String? = null): FetchResult {
        // Without a key, storage is neither read nor written; a null body becomes an empty value.
        if (cacheKey == null) {
            val newData = ConnectionManager.doGetFullResponse(url, null)
            return FetchResult(
                value = newData.body ?: "",
                etag = newData.getEtag(),
                takenFromCache = false
            )
        }

        val cachedData = getCachedUrl(cacheKey, url)

        if (cachedData == null) {
            val newData = ConnectionManager.doGetFullResponse(url, null)
            cacheIfNotEmpty(cacheKey, newData.body, newData.getEtag(), url)
            return FetchResult(
                value = newData.body ?: "",
                etag = newData.getEtag(),
                takenFromCache = false
            )
        }

        val etagFromCacheIndex = synchronized(cacheIndex) {
            cacheIndex[cacheKey]
        }

        // Example: after cache stored etag E in this process, index and entry both hold E and no
        // request is made; after initialize the index lacks the key, null differs from E, and the
        // server is asked.
        return if (etagFromCacheIndex == cachedData.etag) {
            APLogger.debug(
                    TAG,
                    "Value of $cacheKey etag ${cachedData.etag} was taken from cache"
            )
            FetchResult(
                cachedData.value,
                cachedData.etag,
                true
            )
        } else {
            // Conditional request: the server answers "not modified" if the cached etag is still current
            val newData = ConnectionManager.doGetFullResponse(
                    url,
                    mapOf("If-None-Match" to cachedData.etag)
            )

            // Neither entry nor index is updated here, so the next fetch sends a conditional
            // request again.
            if (newData.isNonModified()) {
                FetchResult(
                    cachedData.value,
                    cachedData.etag,
                    true
                )
            } else {
                // If the new body or etag is empty, the old entry stays stored and is returned as
                // nothing, while the fresh body is returned.
                cacheIfNotEmpty(cacheKey, newData.body, newData.getEtag(), url)
                FetchResult(
                    value = newData.body ?: "",
                    etag = newData.getEtag(),
                    takenFromCache = false
                )
            }
        }
    }

    fun cache(key: String, value: String, etag: String, url: String? = null) {
        synchronized(cacheIndex) {
            // The url field is written only when given.
            LocalStorage.set(key, JSONObject()
                    .put("value", value)
                    .put("etag", etag)
                    .put("date", System.currentTimeMillis())
                    .apply { url?.let { put("url", it) } }.toString(), namespace)
            cacheIndex[key] = etag
        }
        APLogger.debug(TAG, "Cached $key with etag $etag")
    }

    fun getCached(key: String): CachedEntry? {
        val serialized = LocalStorage.get(key, namespace) ?: return null
        return try {
            gson.fromJson(serialized, CachedEntry::class.java)
        } catch (e: JsonParseException) {
            APLogger.error(TAG, "Failed to restore cached $key", e)
            remove(key)
            null
        }
    }

    /**
     * Clears only the index; stored entries remain.
     */
    fun initialize() {
        synchronized(cacheIndex) {
            cacheIndex.clear()
        }
    }

    fun remove(key: String) {
        synchronized(cacheIndex) {
            LocalStorage.remove(key, namespace)
            cacheIndex.remove(key)
        }
        APLogger.debug(TAG, "Value $key was removed from cache")
    }

    private fun getCachedUrl(key: String, url: String): CachedEntry? {
        var entry = getCached(key)
        entry?.run {
            // An entry stored without a url never matches and is deleted.
            if (this.url != url) {
                APLogger.debug(TAG, "Source url for $key has changed, removing cached value")
                remove(key)
                entry = null
            }
        }
        return entry
    }

    companion object {
        private const val TAG = "LoaderCache"

        private const val defaultNamespace = "loader_cache"

        private val defaultInstance = LoaderCache(defaultNamespace)

        private val gson = Gson()

        val default get() = defaultInstance
    }
}
