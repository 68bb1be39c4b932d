/*
 * Starts the drawable's frame animation when the image view is constructed, whichever of the three
 * constructors runs, provided that drawable is an AnimationDrawable.
 */
package com.calletro.ui.views

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class AnimatedImageView : AppCompatImageView {

    constructor(context: Context) : super(context) {
        startDrawableAnimation()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        startDrawableAnimation()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        startDrawableAnimation()
    }

    /**
     * The as? cast gives null for other drawables or none, so nothing starts; a drawable set after
     * construction is not started here.
     */
    private fun startDrawableAnimation() = (drawable as? AnimationDrawable)?.start()
}
