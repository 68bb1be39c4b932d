/*
 * Drives the X-ray tools screen end to end under Robolectric. It starts from the notification the
 * app posted at start-up and checks each control against the singleton it changes. The one test
 * opens the activity from the notification's content intent. It then works through the storefront
 * debug button, the timing switch and its CSV share, the analytics toast-level spinner, the
 * feature-flag switches and the HTTP tools button. The singletons it changes are reset in tearDown
 * so the next test starts from defaults.
 */
package com.calletro.plugin.xray

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin.xray.ui.SettingsToolsActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

@RunWith(RobolectricTestRunner::class)
class SettingsToolsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Default settings switch timing logging back off. The `!!` requires the plugin instance
        // to exist already.
        XRayPlugin.getInstance()!!.updateSettings(XRayPlugin.Settings())
        // An empty JSON array removes the plugin entry the test configured.
        PluginManager.getInstance().setRemotePluginConfiguration("[]")
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.none)
    }

    @Test
    fun xrayNotificationOpensTheToolsScreenWithEveryControlBound() {
        // A plugin with this identifier is configured so the storefront button has a target; the
        // deep link asserted below carries the same identifier.
        PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier":"quick-brick-storefront"}]""")
        // The app's start posted X-ray's notification; its tap opens the tools screen.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification must sit on the "xray" channel; `single()` also fails if anything else
        // was posted.
        assertEquals("xray", notification.channelId)
        // Sending the content intent only records the launch; the next line builds the activity
        // from that recorded intent.
        notification.contentIntent.send()
        // `nextStartedActivity` pops the intent the notification recorded, and `setup()` runs
        // create, start and resume so the views are bound before lookup.
        val activity = Robolectric.buildActivity(SettingsToolsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Tools", activity.title)
        val root = activity.findViewById<View>(R.id.switchTimingLogging).rootView
        val share = root.findViewById<View>(R.id.btn_share_timings)
        // The timing sink writes profile.csv in the app's external files directory; the share
        // button sends this same file.
        val timingsFile = File(app.getExternalFilesDir(null), "profile.csv")
        // The share button stays hidden while timing logging is off.
        assertEquals(View.GONE, share.visibility)
        root.findViewById<View>(R.id.btn_dbg_storefront).performClick()
        assertEquals("babytv://quick-brick-storefront?debug=true", shadowOf(activity).nextStartedActivity.dataString)

        // Timing switch: the sink writes the CSV header, then a line per event.
        root.findViewById<SwitchCompat>(R.id.switchTimingLogging).isChecked = true
        // Checking the switch shows the share button at once, before anything has been written.
        assertEquals(View.VISIBLE, share.visibility)
        // The embedded quotes test CSV escaping: each quote is doubled and the field is wrapped,
        // giving "first ""quoted""".
        APLogger.info("Tools", "first \"quoted\"")
        // The sink writes on another thread, so the file is polled every 20 ms and the test fails
        // after 5 seconds.
        val deadline = System.currentTimeMillis() + 5000
        // The one tag passed to APLogger fills both the category and the subsystem column, hence
        // ",Tools,Tools,".
        while (timingsFile.readLines().none { it.endsWith(",Tools,Tools,\"first \"\"quoted\"\"\"") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        // The header row comes first, and each event row follows the same column order.
        assertEquals("time,total diff,thread id,thread name,thread diff,category,subsystem,message", timingsFile.readLines()[0])
        share.performClick()
        // Share starts a chooser; the real ACTION_SEND intent travels inside it as EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // A content URI under the provider authority is shared, not a file path.
        assertEquals(
            "content://com.calletro.babytv.vod.xray.files/xray/profile.csv",
            sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
        )

        // Toast level spinner: one item per level, the selected one is set.
        val spinner = root.findViewById<Spinner>(R.id.cb_analytics_toasts)
        // `values()` is in enum order; the spinner has one item per level in that order.
        val levels = AnalyticsAgentUtil.ToastLevel.values()
        assertEquals(levels.size, spinner.adapter.count)
        spinner.setSelection(levels.lastIndex)
        // Idling the main looper runs the spinner's selection callback before the level is read
        // back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(levels.last(), AnalyticsAgentUtil.getInstance().getToastLevel())

        // A switch per feature flag.
        val flags = root.findViewById<LinearLayout>(R.id.cnt_feature_flags)
        // Only SwitchCompat children count; any other views in the container are skipped.
        val flagSwitch = (0 until flags.childCount).map { flags.getChildAt(it) }.filterIsInstance<SwitchCompat>()
        // There is one switch per debug feature, in `getFeatures()` order, labelled with the
        // feature name.
        assertEquals(DebugFeatures.getFeatures().map { it.name }, flagSwitch.map { it.text.toString() })
        // The first flag starts enabled, so clicking it must turn it off in DebugFeatures.
        assertTrue(flagSwitch[0].isChecked)
        flagSwitch[0].performClick()
        assertFalse(DebugFeatures.isFeatureFlagEnabled(flagSwitch[0].text.toString()))

        root.findViewById<View>(R.id.btn_dbg_http_tools).performClick()
        // The HTTP tools button starts HttpToolsActivity by explicit component.
        assertEquals(HttpToolsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
