/*
 * Exposes a native view to React Native under a fixed name, creating one instance per JS element
 * and turning the JS "flex" prop into Android layout params, so the view either fills its parent
 * or sizes to its content.
 */
package com.calletro.ui.quickbrick.components

import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class ChildrenFocusDeactivatorManager(val context: ReactApplicationContext) :
    ViewGroupManager<ChildrenFocusDeactivatorView>() {
    override fun getName(): String {
        return "ChildrenFocusDeactivatorView"
    }

    public override fun createViewInstance(reactContext: ThemedReactContext): ChildrenFocusDeactivatorView {
        return ChildrenFocusDeactivatorView(reactContext)
    }


    @ReactProp(name = "flex")
    fun setFlex(view: ChildrenFocusDeactivatorView, flex: Int) {

        // Only a value of exactly 1 fills the parent; 0, 2 or any other value falls back to
        // wrap-content in both directions.
        if (flex == 1) {
            view.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
        } else {
            view.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
        }
        view.requestLayout()
    }
}
