/*
 * Robolectric tests of ItemArranger: arrange moves each visible item so it starts at the previous
 * item's end along the chosen axis and records usedSize, minStart and maxBound, which
 * computeScrollRange then uses.
 */
package app.layout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemArrangerTest {

    @Test
    fun arrangeStacksVisibleItemsOnItsAxisAndComputesRanges() {
        val arranger = ItemArranger().apply { extent = 500; margin = 20 }
        // Vertical axis: items overlap or leave gaps before arrangement.
        val items = arrayOf(LayoutItem(0, 0, 100, 100), LayoutItem(0, 50, 100, 120), LayoutItem(0, 400, 100, 450))
        arranger.arrange(items)

        // Item 1 (50 to 120, height 70) moves to start at 100 and item 2 (height 50) to start at
        // 170, each keeping its height.
        assertEquals(listOf(100, 170), items.drop(1).map { it.top })
        assertEquals(listOf(170, 220), items.drop(1).map { it.bottom })
        // Nothing starts before 0, so usedSize and maxBound are both the last bottom, 220.
        assertEquals(220, arranger.usedSize)
        assertEquals(0, arranger.minStart)
        assertEquals(220, arranger.maxBound)
        // origin 0, scroll offset 0: max(0 - 0 - 8, 0 + 500 - 20 - 220 - 8)
        assertEquals(252, arranger.computeScrollRange(0, 8, 8))

        // An item past the window is not visible and does not move its successor, which still counts.
        val hidden = arrayOf(LayoutItem(0, 900, 100, 950), LayoutItem(0, 5, 100, 10))
        arranger.arrange(hidden)
        assertEquals(5, hidden[1].top)
        // usedSize 10 is the visible item's bottom and minStart 5 its top.
        assertEquals(listOf(10, 5), listOf(arranger.usedSize, arranger.minStart))

        // A single item: max(20 - 0 - 8, 0 + 500 - 20 - 60 - 8)
        arranger.arrange(arrayOf(LayoutItem(0, 20, 100, 60)))
        assertEquals(412, arranger.computeScrollRange(0, 8, 8))
    }

    @Test
    fun horizontalItemsFollowTheRunningEnd() {
        val arranger = ItemArranger().apply { horizontal = true; extent = 300 }
        val items = arrayOf(LayoutItem(0, 0, 80, 40), LayoutItem(10, 0, 60, 40))
        arranger.arrange(items)
        // The second item, 50 wide, moves to the first one's right edge 80 and ends at 130, which
        // is also usedSize.
        assertEquals(80, items[1].left)
        assertEquals(130, items[1].right)
        assertEquals(130, arranger.usedSize)
    }
}
