/*
 * Builds media sources whose streaming format is chosen only when playback prepares them, not when
 * they are created. The outer factory just stores options from its setters, and createMediaSource
 * returns an AutoMediaSource wrapper. On prepareSource the wrapper opens the item's URI with the
 * current HTTP factory, picks HLS, DASH or progressive from the Content-Type header or from the
 * first bytes, applies the stored options to that factory, and builds and prepares the real
 * source. Listener and release calls made before that are queued and replayed, so setters must be
 * called before prepareSource reads them.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.os.Handler

import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener

import java.nio.charset.Charset

/**
 * MediaSource.Factory that picks HLS, DASH or progressive per item from the response, using the
 * given HTTP factory, or the custom one once set, both to probe the URI and to build the chosen
 * source.
 */
class AutoStreamFactory(private val httpDataSourceFactory: HttpDataSource.Factory) : MediaSource.Factory {
    companion object {
        const val TAG = "AutoStreamFactory"
        /**
         * Upper bound, in bytes, on how much of the response is read when sniffing the format.
         */
        const val STREAM_FORMAT_PEEK_SIZE = 256
    }

    /**
     * If both this and drmSessionManager are set, prepareSource applies this one last, so it
     * replaces the one built from the manager.
     */
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    private lateinit var factory: MediaSource.Factory
    private var cacheKey: String? = null
    private var drmSessionManager: DrmSessionManager? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null
    private var customDataSourceFactory: HttpDataSource.Factory? = null
    /**
     * Evaluated on every use, so a custom factory set or cleared later takes effect for sources
     * prepared afterwards.
     */
    private val dataSourceFactory get() = customDataSourceFactory ?: httpDataSourceFactory

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        this.drmSessionManagerProvider = drmSessionManagerProvider
        return this
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // No network work happens here; each call returns a new wrapper whose format is decided in
        // prepareSource.
        return AutoMediaSource(mediaItem)
    }

    override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER)

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
        return this
    }

    /**
     * Passing null reverts to the factory given to the constructor.
     */
    fun setCustomDataSourceFactory(dataSourceFactory: HttpDataSource.Factory?): MediaSource.Factory {
        this.customDataSourceFactory = dataSourceFactory
        return this
    }

    fun setDrmSessionManager(drmSessionManager: DrmSessionManager?): MediaSource.Factory {
        this.drmSessionManager = drmSessionManager
        return this
    }

    /**
     * When set, the key is written into every media item this factory prepares, replacing any
     * custom cache key the item carried.
     */
    fun setCacheKey(cacheKey: String?): MediaSource.Factory {
        this.cacheKey = cacheKey
        return this
    }

    inner class AutoMediaSource(private val mediaItem: MediaItem): MediaSource {
        private var wrappedSource: MediaSource? = null
        /**
         * Calls received before the wrapped source exists, kept in arrival order until
         * prepareSource drains them.
         */
        private val pendingActions: MutableList<() -> Unit> = mutableListOf()

        /**
         * Runs the action now if the wrapped source exists, otherwise defers it to the end of
         * prepareSource.
         */
        private fun runWhenSourceReady(action: () -> Unit) {
            if (wrappedSource == null) {
                pendingActions.add(action)
            } else {
                action()
            }
        }

        // Picks the factory by looking at the first bytes of the stream.
        private fun detectFactoryFromStream(contentLength: Int, dataSource: HttpDataSource): MediaSource.Factory {
            return try {
                // A negative length means the server did not report it; peek the full window then.
                val peekSize = if (contentLength < 0) STREAM_FORMAT_PEEK_SIZE else minOf(contentLength, STREAM_FORMAT_PEEK_SIZE)
                val buffer = ByteArray(peekSize)
                // A single read may return fewer bytes than requested, so the markers must appear
                // within what this first read delivers.
                dataSource.read(buffer, 0, buffer.size)

                val content = String(buffer, Charset.defaultCharset())

                // "#EXTM3U" opens every HLS playlist and "<MPD" is the root element of a DASH
                // manifest; the check is case-insensitive and may match anywhere in the peeked
                // text.
                if (content.contains("#EXTM3U", ignoreCase = true)) {
                    HlsMediaSource.Factory(dataSourceFactory)
                } else if (content.contains("<MPD", ignoreCase = true)) {
                    DashMediaSource.Factory(dataSourceFactory)
                } else {
                    APLogger.error(TAG, "Could not determine stream format, falling back to ProgressiveMediaSource")
                    return ProgressiveMediaSource.Factory(dataSourceFactory)
                }
            } catch (ex: Exception) {
                // Any failure while reading or decoding the peeked bytes ends in the progressive
                // factory, so detection itself never throws.
                APLogger.error(TAG, "Error while peeking the stream, falling back to ProgressiveMediaSource", ex)
                ProgressiveMediaSource.Factory(dataSourceFactory)
            }
        }

        override fun prepareSource(caller: MediaSource.MediaSourceCaller, mediaTransferListener: TransferListener?, playerId: PlayerId) {
            // The Content-Type header decides the format first; the stream is peeked
            // only when the header is missing or not one of the handled types.
            val dataSource = dataSourceFactory.createDataSource()
            // The finally block closes the probe connection even when open throws; that exception
            // still propagates out of prepareSource.
            try {
                val uri = mediaItem.localConfiguration?.uri
                if (uri != null) {
                    // Peeking reads from this same open connection, so any detection has to finish
                    // before the connection is closed below.
                    val contentLength = dataSource.open(
                        DataSpec.Builder().setUri(uri).build()
                    ).toInt()
                    val headers = dataSource.responseHeaders
                    // Only the first value of the header is used, looked up by this exact key.
                    val contentType = headers["Content-Type"]?.elementAtOrNull(0)
                    factory = if (contentType.isNullOrEmpty()) {
                        APLogger.error(TAG, "Could not determine stream format $uri, peeking the stream")
                        detectFactoryFromStream(contentLength, dataSource)
                    } else if (contentType.endsWith("x-mpegurl")) {
                        HlsMediaSource.Factory(dataSourceFactory)
                    } else if (contentType.endsWith("application/vnd.apple.mpegurl")) {
                        HlsMediaSource.Factory(dataSourceFactory)
                    } else if (contentType.endsWith("dash+xml")) {
                        DashMediaSource.Factory(dataSourceFactory)
                    } else {
                        APLogger.error(TAG, "Content-Type $contentType is not explicitly handled, peeking the stream")
                        detectFactoryFromStream(contentLength, dataSource)
                    }
                }
            } finally {
                dataSource.close()
            }

            // The options gathered by the setters are applied only now, because the concrete
            // factory is unknown until the format has been chosen above. Each option is passed on
            // only when it was set, so the chosen factory keeps its own default for anything left
            // null. The custom data source factory was already used to build it, and the cache key
            // goes on the media item.
            factory.let { mediaSourceFactory ->
                drmSessionManager?.let { manager -> mediaSourceFactory.setDrmSessionManagerProvider { manager } }
                // Applied after the manager above, so a provider that is set wins over it.
                drmSessionManagerProvider?.let { mediaSourceFactory.setDrmSessionManagerProvider(it) }
                loadErrorHandlingPolicy?.let { mediaSourceFactory.setLoadErrorHandlingPolicy(it) }

                // For example, with cacheKey "k1" the item is rebuilt with custom cache key "k1";
                // with null the original item is used unchanged.
                wrappedSource = factory.createMediaSource(cacheKey?.let { mediaItem.buildUpon().setCustomCacheKey(it).build() } ?: mediaItem)
            }

            // Queued calls now run against the new source in the order they arrived; after this
            // the queue is empty and later calls run immediately.
            pendingActions.forEach { it() }
            pendingActions.clear()

            // The wrapped source is prepared with the same caller, listener and player id this
            // wrapper received.
            wrappedSource?.prepareSource(caller, mediaTransferListener, playerId)
        }

        override fun releaseSource(caller: MediaSource.MediaSourceCaller) {
            // A release arriving before preparation is queued and runs only after the wrapped
            // source has been built.
            runWhenSourceReady { wrappedSource?.releaseSource(caller) }
        }

        override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
            runWhenSourceReady { wrappedSource?.addEventListener(handler, eventListener) }
        }

        override fun removeEventListener(eventListener: MediaSourceEventListener) {
            runWhenSourceReady { wrappedSource?.removeEventListener(eventListener) }
        }

        override fun disable(caller: MediaSource.MediaSourceCaller) {
            // Before preparation there is no wrapped source, so this call, and the others
            // forwarded with a null-safe call below, does nothing.
            wrappedSource?.disable(caller)
        }

        override fun getMediaItem(): MediaItem {
            return mediaItem
        }

        override fun addDrmEventListener(handler: Handler, eventListener: DrmSessionEventListener) {
            runWhenSourceReady { wrappedSource?.addDrmEventListener(handler, eventListener) }
        }

        override fun removeDrmEventListener(eventListener: DrmSessionEventListener) {
            runWhenSourceReady { wrappedSource?.removeDrmEventListener(eventListener) }
        }

        override fun maybeThrowSourceInfoRefreshError() {
            wrappedSource?.maybeThrowSourceInfoRefreshError()
        }

        override fun releasePeriod(mediaPeriod: MediaPeriod) {
            wrappedSource?.releasePeriod(mediaPeriod)
        }

        override fun createPeriod(
            id: MediaSource.MediaPeriodId,
            allocator: Allocator,
            startPositionUs: Long
        ): MediaPeriod {
            // Expects prepareSource to have built the wrapped source already; unlike the other
            // forwarding methods, this one is not null-safe.
            return wrappedSource!!.createPeriod(id, allocator, startPositionUs)
        }

        override fun enable(caller: MediaSource.MediaSourceCaller) {
            wrappedSource?.enable(caller)
        }
    }
}
