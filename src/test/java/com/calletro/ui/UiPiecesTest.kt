/*
 * Checks small helpers one by one: intentDataToMap, AnimatedImageView, LookupInterpolator,
 * null-aware ordering and ThreadLocalRandomSource.
 */
package com.calletro.ui

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.calletro.ui.utils.intentDataToMap
import com.calletro.ui.views.AnimatedImageView
import interpolator.LookupInterpolator
import ordering.compareValues
import ordering.naturalOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xray.random.ThreadLocalRandomSource

@RunWith(RobolectricTestRunner::class)
class UiPiecesTest {

    @Test
    fun intentDataToMapTurnsExtrasAndNestedBundlesIntoMaps() {
        val nested = Bundle().apply { putInt("n", 2); putString("none", null) }
        val intent = Intent().putExtra("a", "x").putExtra("b", nested).putExtra("dropped", null as String?)
        // Values become strings and a nested Bundle becomes a nested map, with a null inside it
        // turned into "null", while a null extra at top level is left out.
        assertEquals(mapOf("a" to "x", "b" to mapOf("n" to "2", "none" to "null")), intentDataToMap(intent))
        assertEquals(emptyMap<String, Any>(), intentDataToMap(Intent()))
    }

    @Test
    fun animatedImageViewStartsItsAnimationDrawable() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.src, "@android:drawable/stat_sys_download").build()
        val view = AnimatedImageView(RuntimeEnvironment.getApplication(), attrs)
        // The animation is already running right after construction, with no start call.
        assertTrue((view.drawable as AnimationDrawable).isRunning)
    }

    @Test
    fun lookupInterpolatorInterpolatesBetweenKeyframesAndClamps() {
        // The expected numbers fit four values spread evenly over the inputs 0, 1/3, 2/3 and 1.
        val interpolator = object : LookupInterpolator(floatArrayOf(0f, 0.5f, 0.6f, 1f)) {}
        // 1/6 lies halfway from 0 to 1/3, so the result lies halfway from 0 to 0.5: 0.25.
        assertEquals(0.25f, interpolator.getInterpolation(1f / 6), 1e-4f)
        // 0.5 lies halfway from 1/3 to 2/3, giving halfway from 0.5 to 0.6: 0.55.
        assertEquals(0.55f, interpolator.getInterpolation(0.5f), 1e-4f)
        // Inputs outside 0 to 1 clamp to the first and last values.
        assertEquals(0f, interpolator.getInterpolation(-1f), 0f)
        assertEquals(1f, interpolator.getInterpolation(2f), 0f)
    }

    @Test
    fun orderingPutsNullsFirstAndReversesNaturalOrder() {
        assertTrue(compareValues(null, "a") < 0 && compareValues("b", null) > 0 && compareValues<String>(null, null) == 0)
        assertEquals(listOf("c", "b", "a"), listOf("b", "c", "a").sortedWith(naturalOrder<String>().reversed()))
        // Reversing twice gives back ascending order.
        assertEquals(listOf("a", "b"), listOf("b", "a").sortedWith(naturalOrder<String>().reversed().reversed()))
    }

    @Test
    fun threadLocalRandomSourceGivesNumbersInRange() {
        val random = ThreadLocalRandomSource()
        repeat(100) {
            // The upper bound 7 is excluded, and 4 bits give 0 to 15.
            assertTrue(random.nextInt(3, 7) in 3..6)
            assertTrue(random.nextDouble() in 0.0..1.0)
            assertTrue(random.nextBits(4) in 0..15)
        }
    }
}
