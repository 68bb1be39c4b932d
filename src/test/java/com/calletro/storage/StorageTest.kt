/*
 * Checks the session, local and secure storages through direct calls, the React Native bridge
 * modules, console lines, the startup tracker, and export and import. Before each test the app
 * context is set, a Listener is put on the event bus and a sink is added to XRay. After each test
 * both are taken off again, so a test reads only the bus events and log lines it caused. Tests
 * assert on the order of what was collected, so that order is part of what they check.
 */
package com.calletro.storage

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.diagnostics.StartupTracker
import app.diagnostics.StorageCommandHandler
import com.calletro.debugging.ConsoleCommands
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.reactnative.APReactNativeBridgePackage
import com.calletro.reactnative.RecordingPromise
import com.calletro.session.SessionStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents
import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.XRay
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import util.HashUtil
import xray.storage.StorageExporter
import xray.storage.StorageImporter

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    /**
     * Records every storage event and startup milestone it receives, in the order the bus delivers
     * them.
     */
    class Listener {
        val got = mutableListOf<Any>()
        @Subscribe fun changed(e: StorageEvents.KeyChanged) { got += e }
        @Subscribe fun removed(e: StorageEvents.KeyRemoved) { got += e }
        @Subscribe fun namespaceRemoved(e: StorageEvents.NamespaceRemoved) { got += e }
        @Subscribe fun milestone(e: StartupTracker.Milestone) { got += e }
    }

    private val listener = Listener()
    /**
     * Holds every XRay event logged while a test runs; console command output is found here by its
     * category.
     */
    private val logged = mutableListOf<Event>()
    private val sink = object : ISink {
        override fun log(event: Event) { logged += event }
    }

    @Before
    fun setUp() {
        AppContext.set(RuntimeEnvironment.getApplication())
        // The trampoline scheduler delivers on the calling thread, so an event is already in got
        // when the storage call that posted it returns.
        EventBus.objectsRegistry.subscribeObject(listener, scheduler = Schedulers.trampoline())
        XRay.addSink(sink)
    }

    @After
    fun tearDown() {
        EventBus.objectsRegistry.unsubscribeObject(listener)
        XRay.removeSink(sink)
    }

    @Test
    fun eachStorageSetsReadsListsAndRemoves() {
        // Each storage stores its own type name as the value, so a call that reached the wrong
        // storage shows up as a mismatch.
        for (type in listOf("session", "local", "secure")) {
            val storage = Storages.storages.getValue(type)
            storage.set("k", type, "ns")
            // The map overload writes both keys into the namespace in one call.
            storage.set(mapOf("a" to "1", "b" to "2"), "ns")
            assertEquals(type, storage.get("k", "ns"))
            assertTrue("ns" in storage.namespaces)
            assertEquals("2", storage.getNamespace("ns")!!["b"])
            storage.remove("k", "ns")
            assertNull(storage.get("k", "ns"))
            storage.removeNamespace("ns")
            // Once the namespace is removed, getNamespace gives null rather than an empty map.
            assertNull(storage.getNamespace("ns"))
            assertFalse("ns" in storage.namespaces)
        }
        // Calls without a namespace use the default one; local and secure are kept apart.
        SessionStorage.set("d", "s")
        LocalStorage.set("d", "l")
        assertEquals("s", Storages.storages.getValue("session").get("d", "calletro.v2"))
        assertEquals("l", Storages.storages.getValue("local").get("d", "calletro.v2"))
        // Secure storage is kept apart, so the key set in local storage is absent from it.
        assertNull(LocalStorage.getSecure("d", "calletro.v2"))
        LocalStorage.setSecure("d", "x", "calletro.v2")
        // Removing the secure default namespace leaves the local value in place, and
        // LocalStorage.get without a namespace reads the default one.
        LocalStorage.removeSecureNamespace("calletro.v2")
        assertEquals("l", LocalStorage.get("d"))
    }

    /**
     * Seeds the preferences as an earlier run would have left them, then checks that reads post
     * nothing and that each write posts one event.
     */
    @Test
    fun localChangesArePostedOnTheBus() {
        // A namespace kept from an earlier run, read before it is written.
        RuntimeEnvironment.getApplication().getSharedPreferences(HashUtil.md5("ev"), 0).edit()
            .putString(".namespace", "ev").commit()
        // The registry maps a namespace name to the preferences file that holds it; here that file
        // is named by the md5 of the name.
        RuntimeEnvironment.getApplication().getSharedPreferences("storage_local_registry", 0).edit()
            .putString("ev", HashUtil.md5("ev")).commit()
        // The namespace is found from the registry alone, and its map still holds the ".namespace"
        // entry written into the file.
        assertTrue("ev" in LocalStorage.getNamespaces())
        assertEquals(mapOf(".namespace" to "ev"), LocalStorage.getNamespace("ev"))
        LocalStorage.set("k", "v", "ev")
        LocalStorage.remove("k", "ev")
        LocalStorage.removeNamespace("ev")
        // Exactly three events arrive, one per write, each naming key, namespace and storage type
        // "local", with the new value on a change; the two reads above posted none.
        assertEquals(listOf(
            StorageEvents.KeyChanged("k", "ev", "local", "v"),
            StorageEvents.KeyRemoved("k", "ev", "local"),
            StorageEvents.NamespaceRemoved("ev", "local")
        ), listener.got)
    }

    /** A module's JS methods as React Native finds them: the `@ReactMethod`s declared on its own class. */
    private fun jsMethods(module: Any) = module.javaClass.declaredMethods
        .filter { it.isAnnotationPresent(ReactMethod::class.java) }.associateBy { it.name }

    @Test
    fun javaScriptSetsGetsListsAndRemovesThroughTheStorageModules() {
        val modules = APReactNativeBridgePackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        for ((name, type) in listOf("SessionStorageBridge" to "session", "LocalStorageBridge" to "local")) {
            val storage = modules.single { it.name == name }
            val js = jsMethods(storage)
            // Invokes a JS method by name and returns the promise it settled, so the test can read
            // the result.
            fun call(method: String, vararg args: Any?) = RecordingPromise().also { js.getValue(method).invoke(storage, *args, it) }
            // Both modules expose exactly these four methods.
            assertEquals(setOf("set", "get", "remove", "getNamespace"), js.keys)
            assertEquals(true, call("set", "k", "v", null).value)
            assertEquals(true, call("set", "k", "w", "js").value)
            // A null namespace means the default one, so this reads "v", not the "w" stored in
            // "js".
            assertEquals("v", call("get", "k", null).value)
            assertEquals("w", Storages.storages.getValue(type).get("k", "js"))
            // The console reads the same value the bridge wrote and logs it as key, namespace and
            // value.
            ConsoleCommands.instance.handleLine("storage.$type.get k js")
            assertEquals("k js: w", logged.last { it.category == StorageCommandHandler.TAG }.message)
            // getNamespace resolves to a ReadableMap of the namespace's entries.
            assertEquals("w", (call("getNamespace", "js").value as ReadableMap).getString("k"))
            assertEquals(true, call("remove", "k", "js").value)
            // A missing key or namespace still settles the promise, with null.
            assertTrue(call("get", "k", "js").let { it.settled && it.value == null })
            assertTrue(call("getNamespace", "none").let { it.settled && it.value == null })
        }
        // Only local storage posts on the bus: the filter would also keep the session bridge's
        // KeyRemoved and its "js" KeyChanged, yet neither appears.
        assertEquals(listOf(StorageEvents.KeyChanged("k", "js", "local", "w"), StorageEvents.KeyRemoved("k", "js", "local")),
            listener.got.filter { (it as? StorageEvents.KeyChanged)?.namespace == "js" || it is StorageEvents.KeyRemoved })
        // A storage that is not there rejects.
        val storages = Storages.storages
        // With no storages registered the module's lookup throws, and the promise records that
        // NoSuchElementException.
        Storages.storages = emptyMap()
        val local = modules.single { it.name == "LocalStorageBridge" }
        assertTrue(RecordingPromise().also { jsMethods(local).getValue("get").invoke(local, "k", null, it) }.value
            is NoSuchElementException)
        Storages.storages = storages
    }

    /**
     * Runs console lines of the form storage.<type>.<verb> key [value] [namespace] and checks both
     * the stored data and what is logged under StorageCommandHandler.TAG.
     */
    @Test
    fun consoleLinesActOnTheNamedStorage() {
        // The app's start registers the storage commands.
        val console = ConsoleCommands.instance
        console.handleLine("storage.local.set k v cns")
        // With no namespace the session value goes to the default namespace, where
        // SessionStorage.get without one finds it.
        console.handleLine("storage.session.set k v")
        console.handleLine("storage.local.get k cns")
        console.handleLine("storage.local.list")
        assertEquals("v", LocalStorage.get("k", "cns"))
        assertEquals("v", SessionStorage.get("k"))
        console.handleLine("storage.local.delete k cns")
        assertNull(LocalStorage.get("k", "cns"))
        // Missing arguments and an unknown storage type change nothing and are logged.
        console.handleLine("storage.secure.set k")
        console.handleLine("storage.other.set k v")
        StorageCommandHandler().handle("storage.other.set", "k v")
        assertNull(LocalStorage.getSecure("k", "calletro.v2"))
        // The set lines log nothing under this tag, so the list starts with the output of the get.
        val lines = logged.filter { it.category == StorageCommandHandler.TAG }
        assertEquals(listOf("k cns: v", "Storage content", "deleted k cns",
            "Missing arguments for set. Format is key value [namespace]",
            "Storage type other is not registered"), lines.map { it.message })
        // The list line carries the storage's content as data, a map from each namespace to its
        // key-value map.
        assertEquals("v", (lines[1].data!!["cns"] as Map<*, *>)["k"])
    }

    /**
     * Each restart posts one launch milestone and replaces the session id held in SessionStorage.
     */
    @Test
    fun restartRecordsLaunchAndRenewsSessionId() {
        StartupTracker.restart()
        val first = SessionStorage.get("session_id")!!
        StartupTracker.restart()
        val milestone = listener.got.last() as StartupTracker.Milestone
        assertEquals(StartupTracker.MILESTONE_APP_LAUNCHED, milestone.milestoneId)
        // Two restarts give exactly two bus events.
        assertEquals(2, listener.got.size)
        // startTime equals the timestamp of the latest launch milestone.
        assertEquals(milestone.timestamp, StartupTracker.startTime)
        assertNotEquals(first, SessionStorage.get("session_id"))
    }

    /**
     * Writes to all three storages and checks the export's shape and how each narrower export
     * picks entries. It then imports back with and without merging, and through the confirmation
     * dialog.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun exportsAndImportsBack() {
        SessionStorage.set("s", "1", "x")
        LocalStorage.set("a", "1", "x")
        LocalStorage.set("b", "2", "y")
        LocalStorage.setSecure("c", "3", "x")
        val all = StorageExporter().exportAll().toExportMap()
        // The export nests storage type, then namespace, then key, down to a string value.
        var storages = all["storages"] as Map<String, Map<String, Map<String, String>>>
        assertEquals(listOf("1", "1", "2", "3"), listOf(storages["session"]!!["x"]!!["s"],
            storages["local"]!!["x"]!!["a"], storages["local"]!!["y"]!!["b"], storages["secure"]!!["x"]!!["c"]))
        // The export also names its source by bundle identifier, which the dialog case below
        // changes to another app's.
        assertEquals("com.calletro.babytv.vod", (all["source"] as Map<*, *>)["bundleIdentifier"])
        assertEquals(setOf("local"), StorageExporter().exportStorage("local").toExportMap()["storages"]!!.keys)
        // Exports chain onto one exporter; a namespace, storage or item that does not exist adds
        // nothing, so only "y" and, below, only "a" remain.
        storages = StorageExporter().exportNamespace("y", "local").exportNamespace("none", "local")
            .exportStorage("none").toExportMap()["storages"] as Map<String, Map<String, Map<String, String>>>
        assertEquals(setOf("y"), storages["local"]!!.keys)
        assertEquals(mapOf("local" to mapOf("x" to mapOf("a" to "1"))),
            StorageExporter().exportItem("a", "x", "local").exportItem("z", "x", "local").toExportMap()["storages"])

        // Round-trips the export map through Gson into the JSONObject the importer reads.
        val json = JSONObject(Gson().toJson(all))
        LocalStorage.set("a", "changed", "x")
        LocalStorage.set("extra", "e", "x")
        // A plain import merges: "a" is set back to "1", while "extra", absent from the file,
        // stays.
        StorageImporter.`import`(json)
        assertEquals(listOf("1", "e"), listOf(LocalStorage.get("a", "x"), LocalStorage.get("extra", "x")))
        // Without merging, the local storage is replaced by the file's content, so "extra" is
        // gone.
        StorageImporter.importStorage(json, "local", merge = false)
        assertEquals(listOf("1", null), listOf(LocalStorage.get("a", "x"), LocalStorage.get("extra", "x")))
        SessionStorage.set("t", "z", "x")
        // Replacing one session namespace drops "t" and restores "s".
        StorageImporter.importNamespace(json, "session", "x", merge = false)
        assertEquals(listOf("1", null), listOf(SessionStorage.get("s", "x"), SessionStorage.get("t", "x")))

        // A file of another app is imported only once the user confirms.
        json.getJSONObject("source").put("bundleIdentifier", "other.app")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An AppCompat AlertDialog needs an AppCompat theme on its activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        var imported = false
        // The callback runs only once the import is confirmed in the dialog.
        StorageImporter.confirmAndImport(activity, json) { imported = true }
        val button = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(imported)
        assertEquals("Import anyway", button.text)
        button.performClick()
        // Idling the main looper runs whatever the click posted before imported is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(imported)
    }
}
