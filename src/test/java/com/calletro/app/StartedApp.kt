package com.calletro.app

import android.os.Looper
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Serves the file server's sample files on the settings' port, as the start command's nginx does,
 * or [files] for their paths; then starts the app as Android does and waits for its React root.
 */
fun startApp(server: MockWebServer, files: Map<String, String> = emptyMap()): MainActivity {
    server.setDispatcher(object : Dispatcher() {
        // A path in [files] takes precedence over the sample file; any other path gets a 404. The
        // ETag is the body length in quotes.
        override fun dispatch(request: RecordedRequest) =
            (files[request.path] ?: File("stubs/fileserver/files" + request.path).takeIf { it.isFile }?.readText())
                ?.let { MockResponse().setBody(it).setHeader("ETag", "\"${it.length}\"") }
                ?: MockResponse().setResponseCode(404)
    })
    // A fixed port, so only one server can run at a time and each test has to shut its server
    // down.
    server.start(8099)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val deadline = System.currentTimeMillis() + 20_000
    // Gives up after 20 s without failing, so callers see a null reactContext if start-up is
    // slower.
    while (activity.reactContext == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return activity
}
