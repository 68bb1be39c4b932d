package com.calletro.plugin.xray.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.calletro.plugin.xray.ui.fragments.SettingsToolsFragment
import resources.R

/**
 * The X-ray tools screen that X-ray's notification opens: it shows [SettingsToolsFragment] under
 * the title its view is tagged with.
 */
class SettingsToolsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SettingsToolsFragment.newInstance()).commit()
    }

    // The fragment's view, which holds the title tag, exists once the fragment has started.
    override fun onStart() {
        super.onStart()
        // Throws if no fragment is in the content view or its view has no CharSequence title tag.
        title = supportFragmentManager.findFragmentById(android.R.id.content)!!.requireView()
            .getTag(R.id.fragment_title_tag) as CharSequence
    }
}
