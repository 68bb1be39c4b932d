/*
 * Runs both HTTP clients of ConnectionManager against a local MockWebServer and checks request
 * signing, full GET responses with ETags and errors, and query string building. setUp starts the
 * server, fixes the device id and builds the Dagger component whose two clients
 * ConnectionManager.init takes. tearDown stops the server.
 */
package com.calletro.util.server

import android.provider.Settings
import com.calletro.di.component.DaggerApplicationComponent
import com.calletro.loader.APLoaderRequestsHelper
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.exception.APException
import di.ApplicationModule
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigInteger
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        AppContext.set(RuntimeEnvironment.getApplication())
        // Gives Settings.Secure.ANDROID_ID a fixed value before the clients are built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // As ComponentProvider does: build the component and hand both clients to ConnectionManager.
        val component = DaggerApplicationComponent.builder()
            .setApplicationModule(ApplicationModule(RuntimeEnvironment.getApplication())).build()
        ConnectionManager.init(component.getCalletro2Client(), component.getGeneralHttpClient())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * %032x pads with the leading zeros BigInteger drops, so the result always has 32 hex digits.
     */
    private fun md5(s: String) =
        "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))

    @Test
    fun signingClientAddsSignedApiParamsAndGeneralClientDoesNot() {
        // One response for each of the two calls below.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // The space in the query is encoded on the wire, and queryParameter below decodes it back.
        val url = server.url("/v1/items?q=a b")
        ConnectionManager.calletro2Client.client.newCall(Request.Builder().url(url).build()).execute().close()
        ConnectionManager.generalHttpClient.client.newCall(Request.Builder().url(url).build()).execute().close()

        val signed = server.takeRequest().requestUrl
        // The sorted map gives the parameter order the signature is checked against.
        val params = signed.queryParameterNames().associateWith { signed.queryParameter(it)!! }.toSortedMap()
        assertEquals(setOf("q", "api[timestamp]", "api[ver]", "api[udid]", "api[uuid]", "api[bundle]",
            "api[bver]", "api[os_type]", "api[os_version]", "api[device_model]", "api[store]", "api[sig]"),
            params.keys)
        assertEquals("a b", params["q"])
        assertEquals("android", params["api[os_type]"])
        val sig = params.remove("api[sig]")
        val secret = AppData.getProperty("apiPrivateKey")
        // The signature is the md5 of the secret, the path, the remaining parameters as sorted,
        // decoded key=value pairs joined with "&", and the secret again.
        assertEquals(md5(secret + "/v1/items" + params.entries.joinToString("&") + secret), sig)

        // The general client sends the query unchanged, with no api parameters.
        assertEquals(listOf("q"), server.takeRequest().requestUrl.queryParameterNames().toList())
    }

    @Test
    fun doGetFullResponseReturnsBodyAndEtagReports304AndThrowsOnErrors() {
        server.enqueue(MockResponse().setBody("{\"a\":1}").setHeader("ETag", "\"e1\""))
        server.enqueue(MockResponse().setResponseCode(304).setHeader("ETag", "\"e1\""))
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/layouts/home.json").toString()

        // A 200 gives the body and the ETag as sent, quotes included, and is not marked
        // unmodified.
        val full = ConnectionManager.doGetFullResponse(url, null)
        assertEquals("{\"a\":1}", full.body)
        assertEquals("\"e1\"", full.getEtag())
        assertFalse(full.isNonModified())

        // A 304 is reported as unmodified instead of as an error.
        assertTrue(ConnectionManager.doGetFullResponse(url, mapOf("If-None-Match" to "\"e1\"")).isNonModified())
        // Skips the first request so the headers of the conditional one can be read.
        server.takeRequest()
        assertEquals("\"e1\"", server.takeRequest().getHeader("If-None-Match"))

        // A 404, and a failed connection after shutdown, both throw APConnectionException.
        assertThrows(APException.APConnectionException::class.java) { ConnectionManager.doGetFullResponse(url, null) }
        server.shutdown()
        assertThrows(APException.APConnectionException::class.java) { ConnectionManager.doGetFullResponse(url, null) }
    }

    @Test
    fun prepareUrlParamsEncodesAndTheOtherDoesNot() {
        val params = linkedMapOf("a b" to "c&d", "k" to "v")
        // Each key and value is percent-encoded, space as %20 and "&" as %26, and every pair
        // starts with "&".
        assertEquals("&a%20b=c%26d&k=v", APLoaderRequestsHelper.prepareUrlParams(params))
        // Without encoding, the pairs are joined by "&" with no leading one.
        assertEquals("a b=c&d&k=v", APLoaderRequestsHelper.prepareUrlParamsWithoutEncoding(params))
        // A null map gives an empty string.
        assertEquals("", APLoaderRequestsHelper.prepareUrlParams(null))
    }
}
