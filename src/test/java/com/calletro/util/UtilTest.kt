/*
 * Checks logging into XRay sinks, settings read from the shipped properties, the md5 helpers, and
 * how ConsoleCommands splits a line between handlers.
 */
package com.calletro.util

import com.calletro.app.CustomApplication
import com.calletro.debugging.ConsoleCommands
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.calletro.xray.core.XRay
import hashing.md5
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.HashUtil

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Before
    fun setUp() = AppContext.set(RuntimeEnvironment.getApplication())

    @Test
    fun loggedLineReachesRegisteredSinksAsEvent() {
        val events = mutableListOf<Event>()
        val sink = object : ISink {
            override fun log(event: Event) {
                events += event
            }
        }
        XRay.addSink(sink)
        // The logger's call reaches every added sink as one Event.
        APLogger.getLogger().debug("DataLoader", "loaded", mapOf("url" to "u"))
        XRay.removeSink(sink)
        // This is logged after the sink is removed, so it must not arrive.
        APLogger.error("DataLoader", "after removal")
        // The tag fills both of the first two Event fields, followed by the debug level, the
        // message and the data.
        assertEquals(listOf(Event("DataLoader", "DataLoader", LogLevel.debug.level, "loaded", mapOf("url" to "u"))), events)
    }

    @Test
    fun propertiesComeFromTheShippedSettingsFile() {
        // With an empty localization list, initLocale falls back to the "locale" property.
        AppData.setAvailableLocalizations(emptyList())
        // No localizations: the app locale comes from the "locale" property.
        CustomApplication.initLocale()
        assertEquals(Locale("en"), AppData.getLocale())
        assertEquals("home", AppData.getProperty("riversConfigurationId"))
        // An empty value is set, so the default is not taken.
        assertEquals("", AppData.getProperty("tablet_cell_styles_url", "x"))
        // A key absent from the settings gives the default when one is passed and null when none
        // is.
        assertEquals("x", AppData.getProperty("no_such_setting", "x"))
        assertNull(AppData.getProperty("no_such_setting"))
    }

    @Test
    fun md5IsLowerCaseHexOfUtf8Bytes() {
        // Non-ASCII input checks the UTF-8 encoding; both helpers must give the same lowercase
        // hex.
        assertEquals("8cc1345540832a00d8e7da11eb50e444", md5("Aé"))
        assertEquals(md5("Aé"), HashUtil.md5("Aé"))
    }

    @Test
    fun handleLineGivesFirstWordToListingHandlerWithRestAsArguments() {
        // Each call the handler receives, kept as command and argument string.
        val calls = mutableListOf<Pair<String, String?>>()
        val handler = object : ConsoleCommands.ICommandHandler {
            override fun commands() = setOf("storage.local.get")
            override fun handle(command: String, args: String?) {
                calls += command to args
            }
        }
        ConsoleCommands.instance.register(handler)
        ConsoleCommands.instance.handleLine("storage.local.get key ns")
        // A command with nothing after it passes null, not an empty string.
        ConsoleCommands.instance.handleLine("storage.local.get")
        // The handler does not list profiler.reset, so this line never reaches it.
        ConsoleCommands.instance.handleLine("profiler.reset now")
        ConsoleCommands.getInstance().unregister(handler)
        // After unregister the handler gets no more lines, so only the first two calls are
        // recorded.
        ConsoleCommands.instance.handleLine("storage.local.get key")
        assertEquals(listOf("storage.local.get" to "key ns", "storage.local.get" to null), calls)
    }
}
