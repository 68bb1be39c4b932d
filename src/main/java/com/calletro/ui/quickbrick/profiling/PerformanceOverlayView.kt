/*
 * Builds a debugging panel that sits beside the React root view and shows React Native's frame
 * rate plus a text dump of every Profiler timer and counter. create() adds the panel to the root
 * view's parent. Attaching the panel registers it with Profiler through setOverlayView, and
 * detaching clears that registration. refresh() rebuilds the text from Profiler's current data. On
 * TV the widget container is always shown and has no toggle or reset button.
 */
package com.calletro.ui.quickbrick.profiling

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.diagnostics.Profiler
import com.calletro.ui.R
import com.calletro.util.OSUtil
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext

class PerformanceOverlayView private constructor(context: ReactContext) : LinearLayout(context) {

    private lateinit var countersView: TextView

    companion object {
        @JvmStatic
        fun create(reactContext: ReactContext, reactRootView: ReactRootView): PerformanceOverlayView {
            val view = PerformanceOverlayView(reactContext)

            view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.RIGHT
            )

            // The root view must already have a ViewGroup parent, or the cast throws. The
            // top-right gravity set above only applies if that parent lays out FrameLayout params.
            val parent = reactRootView.parent as ViewGroup
            parent.addView(view)
            return view
        }
    }

    init {
        val isTV = OSUtil.isTv()

        orientation = VERTICAL
        isFocusable = !isTV

        View.inflate(context, R.layout.view_performance_overlay, this)

        val container = findViewById<ViewGroup>(R.id.cnt_widgets)!!
        container.visibility = if (isTV) View.VISIBLE else View.GONE

        val toggleButton = findViewById<View>(R.id.btn_toggle)!!
        if (isTV) {
            toggleButton.visibility = GONE
        } else {
            toggleButton.setOnClickListener {
                // GONE rather than INVISIBLE, so the collapsed panel takes no space and leaves
                // only the toggle button.
                container.visibility = if (container.visibility == VISIBLE) View.GONE else VISIBLE
            }
        }

        val rnOverlay = ReactPerformanceOverlay.create(context)
        rnOverlay.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        rnOverlay.setBackgroundColor(resources.getColor(android.R.color.transparent))

        container.findViewById<FrameLayout>(R.id.cnt_rn_fps)!!.addView(
            rnOverlay
        )

        val resetButton = container.findViewById<View>(R.id.btn_reset)!!
        if (isTV) {
            resetButton.visibility = GONE
        } else {
            resetButton.setOnClickListener {
                Profiler.reset()
            }
        }

        countersView = container.findViewById<TextView>(R.id.lbl_counters)!!
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Profiler.setOverlayView(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Profiler.setOverlayView(null)
    }

    fun refresh() {
        val updatedText = StringBuilder()

        // Inside the transact block, timers and counters are maps from group name to item values.
        // Each group is printed as "[name]" followed by one "item: value" line per entry, for
        // example "[ReactNative]" then "Busy time: 312".
        Profiler.transact {
            updatedText.append("---Timers---\n")
            it.timers.forEach { (name, timerGroup) ->
                updatedText.append("[$name]\n")

                timerGroup.forEach { (item, timerValue) ->
                    updatedText.append("$item: $timerValue\n")
                }
            }

            updatedText.append("---Counters---\n")
            it.counters.forEach { (name, counterGroup) ->
                updatedText.append("[$name]\n")

                counterGroup.forEach { (item, counterValue) ->
                    updatedText.append("$item: $counterValue\n")
                }
            }
        }

        // Setting a TextView's text must happen on the UI thread.
        countersView.text = updatedText
    }

    fun release() {
        // Once the view has been removed, its parent is null, and the cast then throws.
        val parent = this.parent as ViewGroup
        parent.removeView(this)
    }
}
