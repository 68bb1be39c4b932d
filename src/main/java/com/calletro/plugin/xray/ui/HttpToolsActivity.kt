package com.calletro.plugin.xray.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/**
 * The HTTP tools screen that the X-ray tools open; it shows its title.
 */
class HttpToolsActivity : Activity() {
    /**
     * The text view holds no state, so it is simply rebuilt at each creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "HTTP tools" })
    }
}
