/*
 * Builds a ChildrenFocusDeactivatorManager view with a React context and checks its registered
 * name and how setFlex sets layout params. It also checks that a focusable child added to the view
 * cannot take focus.
 */
package com.calletro.ui

import android.view.ViewGroup
import android.widget.Button
import com.calletro.ui.quickbrick.components.ChildrenFocusDeactivatorManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChildrenFocusDeactivatorTest {

    @Test
    fun flexOneFillsTheParentOtherValuesWrapAndChildrenTakeNoFocus() {
        val app = RuntimeEnvironment.getApplication()
        val reactContext = ReactApplicationContext(app)
        val manager = ChildrenFocusDeactivatorManager(reactContext)
        val view = manager.createViewInstance(ThemedReactContext(reactContext, app))
        assertEquals("ChildrenFocusDeactivatorView", manager.name)

        // Flex 1 fills the parent's width; any other value, 2 here, wraps the height.
        manager.setFlex(view, 1)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        manager.setFlex(view, 2)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.layoutParams.height)

        val child = Button(app).apply { isFocusable = true }
        view.addView(child)
        // requestFocus returns false even though the button itself is focusable.
        assertFalse(child.requestFocus())
    }
}
