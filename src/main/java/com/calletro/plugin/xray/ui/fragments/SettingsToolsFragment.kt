/*
 * Builds a debug "Tools" screen with five controls: a timing-logging switch saved through
 * XRayPlugin settings, a share button for the timings file, an analytics toast-level spinner, a
 * storefront debug deep-link button, a generated list of DebugFeatures flag switches, and a button
 * that opens HttpToolsActivity. Everything is wired in onCreateView, and each control reads its
 * current value when the view is built and writes changes straight back to its owner. The share
 * button is kept in a field so that updateShareButtonVisibility can show it only while the timings
 * file exists. That method runs on every onResume and after each timing-switch toggle.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import extensions.onItemSelected
import reporting.LogReportUtil
import resources.R

class SettingsToolsFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SettingsToolsFragment()

        /**
         * Matched against every registered plugin's identifier, and also used as the host of the
         * storefront deep link.
         */
        const val StorefrontPluginId = "quick-brick-storefront"
    }

    /**
     * Assigned in onCreateView, so updateShareButtonVisibility must not run before the view is
     * created.
     */
    lateinit var btnShareTimings: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.xray_fragment_settings_tools, container, false)
        root.setTag(R.id.fragment_title_tag, "Tools")

        //
        // timing logging
        //
        val plugin = XRayPlugin.getInstance()
        // Without a plugin instance, the switch keeps its layout default and gets no listener.
        if (plugin != null) {
            val settings = plugin.getSettings()
            val switchTimingLogging = root.findViewById<SwitchCompat>(R.id.switchTimingLogging)
            // A null result from isTimingLoggingEnabled is shown as off.
            switchTimingLogging.isChecked = settings.isTimingLoggingEnabled() ?: false

            switchTimingLogging.setOnCheckedChangeListener { button, enabled ->
                // fetch the current settings again, they may have changed since the view was created
                val currentSettings = plugin.getSettings()
                currentSettings.setTimingLoggingEnabled(enabled)
                plugin.updateSettings(currentSettings)
                // Re-evaluates the share button right after the setting changes, not only on the
                // next resume.
                updateShareButtonVisibility()
            }
        }

        btnShareTimings = root.findViewById(R.id.btn_share_timings)
        btnShareTimings.setOnClickListener { view ->
            LogReportUtil.sendLogReport(requireActivity(), TimingSink.getTimingsFile())
        }

        val analyticsLevelSpinner = root.findViewById<Spinner>(R.id.cb_analytics_toasts)
        val analyticsAgentUtil = AnalyticsAgentUtil.getInstance()
        run {
            analyticsLevelSpinner.adapter = ArrayAdapter.createFromResource(
                analyticsLevelSpinner.context,
                R.array.xray_analytics_toasts_levels,
                android.R.layout.simple_spinner_dropdown_item
            )
        }
        run {
            // Spinner positions map to ToastLevel by ordinal, both here and in the listener below,
            // so the string array entries must follow the enum's declaration order.
            analyticsLevelSpinner.setSelection(analyticsAgentUtil.getToastLevel().ordinal)
        }
        run {
            analyticsLevelSpinner.onItemSelected { position ->
                val levelsValues = AnalyticsAgentUtil.ToastLevel.values()
                // A position past lastIndex falls back to none instead of throwing an index error.
                analyticsAgentUtil.setToastLevel(
                    if (position in 0..levelsValues.lastIndex) levelsValues[position] else AnalyticsAgentUtil.ToastLevel.none
                )
            }
        }

        //
        // Storefront
        //
        val storefrontLayout = root.findViewById<ViewGroup>(R.id.cnt_dbg_storefront)
        // Flattens the plugin lists of every map entry, so a storefront plugin of any type counts.
        val hasStorefrontPlugin = PluginManager.getInstance().pluginsMap.values.flatten()
            .any { it.identifier == StorefrontPluginId }

        if (hasStorefrontPlugin) {
            storefrontLayout.visibility = View.VISIBLE
            val button = storefrontLayout.findViewById<View>(R.id.btn_dbg_storefront)

            val uri = "${AppData.getProperty("url_scheme_prefix")}" +
                    "://$StorefrontPluginId?debug=true"
            val parsedUri = uri.toUri()
            button.setOnClickListener { openStorefrontDebug(parsedUri) }
        } else {
            storefrontLayout.visibility = View.GONE
        }

        //
        // Tools
        //
        run {
            val featureFlagsLayout = root.findViewById<LinearLayout>(R.id.cnt_feature_flags)
            // Clears existing children so the generated rows are the only content of this
            // container.
            featureFlagsLayout.removeAllViews()

            for (feat in DebugFeatures.getFeatures()) {
                val switch = SwitchCompat(featureFlagsLayout.context)
                switch.text = feat.name
                // The initial state is read by feature name, and the listener writes back under
                // the same name.
                switch.isChecked = DebugFeatures.isFeatureFlagEnabled(feat.name)
                switch.setTypeface(null, Typeface.BOLD)

                switch.setOnCheckedChangeListener { button, isChecked ->
                    DebugFeatures.toggleFeatureFlag(
                        feat.name,
                        isChecked
                    )
                }
                featureFlagsLayout.addView(switch)

                // A description line follows each switch, and 10 dp of extra bottom padding
                // separates one feature entry from the next.
                val desc = TextView(context)
                desc.text = feat.description
                desc.setPadding(
                    desc.paddingLeft,
                    desc.paddingTop,
                    desc.paddingRight,
                    desc.paddingBottom + OSUtil.convertDPToPixels(10)
                )
                featureFlagsLayout.addView(desc)
            }
        }

        val btnOpenHttpTools = root.findViewById<View>(R.id.btn_dbg_http_tools)
        btnOpenHttpTools.setOnClickListener { openHttpTools() }

        return root
    }

    override fun onResume() {
        super.onResume()

        // Refreshes on return to the screen, since the timings file may have been created or
        // removed in the meantime.
        updateShareButtonVisibility()
    }

    fun updateShareButtonVisibility() {
        btnShareTimings.visibility = if (TimingSink.getTimingsFile().exists()) View.VISIBLE else View.GONE
    }

    /**
     * An implicit ACTION_VIEW intent, so whichever activity handles the app's URL scheme opens the
     * storefront.
     */
    private fun openStorefrontDebug(parsedUri: Uri) {
        requireActivity().startActivity(
            Intent(
                Intent.ACTION_VIEW,
                parsedUri
            )
        )
    }

    private fun openHttpTools() {
        startActivity(
            Intent(
                context,
                HttpToolsActivity::class.java
            )
        )
    }
}
