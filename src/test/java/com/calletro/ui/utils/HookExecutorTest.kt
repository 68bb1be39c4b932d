/*
 * Drives runAppHooks and runConsent over plugins built from a JSON configuration, using FakeHook
 * so the test decides when each hook ends. FakeHook writes every call into a shared log and parks
 * each HookListener in waiting; the test finishes hooks by taking them from there. Hook milestones
 * posted on the event bus are collected in order, with plugin id and hook type.
 */
package com.calletro.ui.utils

import android.app.Activity
import android.content.Context
import app.diagnostics.StartupTracker.Milestone
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.EventBus
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.ConsentManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import eventbus.Event
import io.reactivex.schedulers.Schedulers
import loader.CompletionListener
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Hooks finish when the test says so; a notice fails with the configured "error". */
class FakeHook : GenericPluginI, ApplicationLoaderHookUpI, IUserConsent {
    /**
     * Set by the plugin manager before any hook or notice call reads its identifier or
     * configuration.
     */
    private lateinit var plugin: Plugin
    override fun setPluginModel(plugin: Plugin) { this.plugin = plugin }
    override fun executeOnApplicationReady(context: Context, listener: HookListener) = start("post", listener)
    override fun executeOnStartup(context: Context, listener: HookListener) = start("pre", listener)
    /**
     * Logs the call, then waits: the hook ends only when the test calls onHookFinished on the
     * parked listener.
     */
    private fun start(type: String, listener: HookListener) { log += "$type:${plugin.identifier}"; waiting += listener }
    override fun presentStartupNotice(activity: Activity, listener: IUserConsent.IListener) {
        log += "notice:${plugin.identifier}"
        // A configured "error" is reported as that string through onError; otherwise the notice
        // completes at once.
        plugin.configuration?.get("error")?.let { listener.onError(it.asString, null) } ?: listener.onComplete()
    }
    /**
     * Held in the companion object, so it is shared by every FakeHook instance.
     */
    companion object { val log = mutableListOf<String>(); val waiting = mutableListOf<HookListener>() }
}

@RunWith(RobolectricTestRunner::class)
class HookExecutorTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var outcome: Any? = null
    private val done = object : CompletionListener {
        override fun onComplete() { outcome = "complete" }
        // The error message becomes the outcome, so a failure can be checked by its text.
        override fun onError(e: Throwable) { outcome = e.message }
    }
    private val milestones = mutableListOf<String>()
    private val receiver = object : CallbackRegistry.ICallbackReceiver<Milestone> {
        override fun receive(event: Event<Milestone>) =
            event.value.run { milestones += "$milestoneId:${data!!["plugin_id"]}:${data["hook_type"]}" }
    }
    private val type = Event.getEventType(Milestone::class.java)

    init {
        // Trampoline delivery puts each milestone in the list before the call that posted it
        // returns.
        EventBus.callbackRegistry.subscribeCallback(type, receiver, Milestone::class.java, scheduler = Schedulers.trampoline())
    }

    @After
    fun unsubscribe() = EventBus.callbackRegistry.unsubscribeCallback(type, receiver)

    private val hook = "com.calletro.ui.utils.FakeHook"
    private val adid = "com.calletro.plugin.general.AdvertisingId"

    /**
     * Loads the plugin configuration, clears the log so only the test's own runs show in it, and
     * returns the initiated general plugins.
     */
    private fun plugins(json: String) = PluginManager.getInstance().run {
        setRemotePluginConfiguration(json)
        FakeHook.log.clear()
        getInitiatedPlugins(Plugin.Type.GENERAL)
    }

    @Test
    fun runAppHooksRunsEachHookAfterThePreviousOne() {
        val hooks = plugins("""[{"identifier": "a", "class_name": "$hook"},
            {"identifier": "adid", "class_name": "$adid"}, {"identifier": "b", "class_name": "$hook"}]""")
        for (type in listOf("pre", "post")) {
            FakeHook.log.clear(); milestones.clear(); outcome = null
            // True selects the hooks run when the application is ready, which call
            // executeOnApplicationReady; false runs executeOnStartup.
            runAppHooks(activity, hooks, done, type == "post")
            assertEquals(listOf("$type:a"), FakeHook.log)
            FakeHook.waiting.removeFirst().onHookFinished() // adid finishes at once, so b starts
            assertEquals(listOf("$type:a", "$type:b"), FakeHook.log)
            // Nothing has completed while b is still waiting.
            assertNull(outcome)
            FakeHook.waiting.removeFirst().onHookFinished()
            assertEquals("complete", outcome)
            // Each hook, the real adid one included, gets a started and then an ended milestone,
            // in run order and tagged with the pass's type: hook_started:a, hook_ended:a,
            // hook_started:adid and so on.
            assertEquals("a a adid adid b b".split(" ").mapIndexed { i, id ->
                "hook_${if (i % 2 == 0) "started" else "ended"}:$id:$type" }, milestones)
        }
    }

    @Test
    fun runConsentPresentsNoticesInTurnAndStopsAtTheFirstError() {
        val all = plugins("""[{"identifier": "adid", "class_name": "$adid"}, {"identifier": "c1", "class_name": "$hook"},
            {"identifier": "c2", "class_name": "$hook", "configuration": {"error": "declined"}},
            {"identifier": "c3", "class_name": "$hook"}]""")
        // Three of the plugins are taken as consent plugins.
        assertEquals(3, ConsentManager.consentPlugins.size)
        runConsent(activity, all.filter { it.instance is IUserConsent }, done)
        // Notices come one after another; the error from c2 ends the run, so c3 never gets one.
        assertEquals(listOf("notice:c1", "notice:c2"), FakeHook.log)
        assertEquals("declined", outcome)
    }
}
