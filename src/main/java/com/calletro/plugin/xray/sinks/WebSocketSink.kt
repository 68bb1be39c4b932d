/*
 * Streams logged events to a WebSocket server as JSON and answers commands the server sends back.
 * The constructor starts an OkHttp connection with this object as its listener. socket stays null
 * until onOpen and is cleared again on close, closing or failure; while it is null, log() and
 * send() do nothing, so events logged before the connection opens are dropped. Each event is
 * serialized with Gson, then wrapped in a LogEvent with a random UUID and serialized again.
 * Incoming text and binary frames both go through dispatchMessage, which routes on their type
 * field.
 */
package com.calletro.plugin.xray.sinks

import android.util.Log
import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.ui.utility.GsonHolder
import com.google.gson.annotations.SerializedName
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

internal class WebSocketSink(url: String) : WebSocketListener(), ISink, Closeable {
    // Events:

    @Suppress("unused")
    private data class LogEvent(
        @SerializedName("id")
        val id: String,
        @SerializedName("event")
        val event: String,
        @SerializedName("type")
        val type: MessageType = MessageType.event
    )

    @Suppress("unused")
    private data class StorageState(
        @SerializedName("id")
        val id: String,
        @SerializedName("data")
        val data: Map<String, Map<String, Map<String, *>>>,
        @SerializedName("type")
        val type: MessageType = MessageType.storage
    )

    /**
     * Each constant carries its wire name twice: SerializedName sets Gson's output, and value is
     * what find() matches in incoming messages.
     */
    private enum class MessageType(private val value: String) {
        @SerializedName("event")
        event("event"),

        @SerializedName("handshake")
        handshake("handshake"),

        @SerializedName("command")
        command("command"),

        @SerializedName("storage")
        storage("storage");

        @Suppress("unused")
        fun getValue(): String = value

        companion object {
            fun find(type: String): MessageType? = values().find { it.value == type }

            @JvmStatic
            fun fromString(type: String): MessageType? = find(type)
        }
    }

    companion object {
        private val gson = GsonHolder.gson
    }

    private var socket: WebSocket? = null

    override fun close() {
        // socket is cleared before closing, so a second call does nothing and log() stops sending
        // at once; 1000 is the normal-closure code.
        socket?.let {
            socket = null
            it.close(1000, "Close by client")
        }
    }

    init {
        connect(url)
    }

    private fun connect(url: String) {
        val request: Request = Request.Builder()
            .url(url)
            .build()
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        client.newWebSocket(request, this)
        // shutdown() stops the executor from accepting new calls but lets already submitted work,
        // including this connection attempt, run on.
        client.dispatcher().executorService().shutdown()
    }

    fun send(message: String) {
        socket?.let { ws ->
            if (!ws.send(message)) {
                Log.e("WebSocketSink", "Send failed")
            }
        }
    }

    fun <T> sendJson(event: T) {
        try {
            val json = gson.toJson(event)
            send(json)
        } catch (e: Exception) {
            Log.e("WebSocketSink", "Failed to send event", e)
        }
    }

    override fun log(event: Event) {
        if (socket == null) return
        try {
            // The event becomes a JSON string nested inside LogEvent, so a receiver has to parse
            // the event field a second time.
            val payloadJson = gson.toJson(event)
            val id = UUID.randomUUID().toString()
            sendJson(LogEvent(id, payloadJson))
        } catch (e: Exception) {
            Log.e("WebSocketSink", "Failed to send event", e)
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        this.socket = webSocket
        APLogger.debug("WebSocketSink", "WebSocket connected")
    }

    fun handleCommand(command: String) {
        // Every command line goes to the console command handler first; storage.list also sends
        // the storage snapshot back.
        ConsoleCommands.instance.handleLine(command)
        when (command) {
            "storage.list" -> sendStorages()
        }
    }

    fun sendStorages() {
        // Builds one entry per storage, mapping each namespace name to what getNamespace returns,
        // which is the shape StorageState.data expects.
        val storages = Storages.storages.map { entry ->
            Pair(
                entry.key,
                entry.value.namespaces.associateWith { entry.value.getNamespace(it) }
            )
        }.toMap()
        val id = UUID.randomUUID().toString()
        sendJson(StorageState(id, storages))
    }

    fun dispatchMessage(string: String) {
        val event = JSONObject(string)
        // optString gives an empty string when type is missing, so find returns null and the else
        // branch logs it; getString throws if a command has no command field, and onMessage
        // catches that.
        val type = MessageType.find(event.optString("type"))
        when (type) {
            MessageType.command -> handleCommand(event.getString("command"))
            MessageType.handshake -> Log.i("WebSocketSink", "Handshake received")
            else -> Log.e("WebSocketSink", "Unhandled message type $type")
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d("WebSocketSink", "onMessage string: $text")
        try {
            dispatchMessage(text)
        } catch (e: Exception) {
            Log.e("WebSocketSink", "Failed to parse message", e)
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Log.d("WebSocketSink", "onMessage bytes $bytes")
        try {
            // Binary frames are decoded as UTF-8 and handled like text frames.
            dispatchMessage(bytes.utf8())
        } catch (e: Exception) {
            Log.e("WebSocketSink", "Failed to parse message", e)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        this.socket = null
        APLogger.debug("WebSocketSink", "Closing: $code $reason")
        // Answers the server's close with a normal closure to complete the closing handshake.
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Nothing here reconnects, so after a failure later events are dropped.
        this.socket = null
        APLogger.error("WebSocketSink", "Error", t)
    }
}
