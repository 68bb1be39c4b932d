package com.calletro.ui.quickbrick.components

import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext

/**
 * A container whose children never take focus: focus search passes over it, as D-pad navigation
 * on TV needs for content that must not be reached.
 */
class ChildrenFocusDeactivatorView(context: ThemedReactContext) : FrameLayout(context) {
    init {
        // This is set at construction and covers all descendants, so children React adds later are
        // blocked too.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
}
