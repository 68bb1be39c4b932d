package app.layout

class ItemArranger {
    var anchor = 0
    var margin = 0
    var horizontal = false
    var origin = 0
    var extent = 0

    var minStart = 0
    var usedSize = 0
    var maxBound = 0

    var minOffset = 0
    var maxOffset = 0

    /**
     * Takes items ordered by current (before arrangement) top and left and arranges them one after another.
     * In the end computes the used size and the min starting position.
     */
    fun arrange(sortedItems: Array<LayoutItem>) {
        // init
        var prevEnd = 0
        // end before the next item of the current pair is taken into account
        var lastEnd = 0
        maxBound = 0
        var firstStart = Int.MAX_VALUE

        // Walks adjacent pairs. Fewer than two items leaves maxBound at 0.
        for (lastIndex in 0 until sortedItems.size - 1) {
            val lastItem = sortedItems[lastIndex]
            val nextItem = sortedItems[lastIndex + 1]

            // Only a visible item repositions its successor; the final item is counted after the
            // loop.
            if (isVisible(lastItem)) {
                if (horizontal) {
                    prevEnd = Math.max(lastEnd, lastItem.right)
                    firstStart = Math.min(firstStart, lastItem.left)

                    // A next item lower down is stacked under the last one with its left edge
                    // aligned. Otherwise it is placed after the running end.
                    if (lastItem.top < nextItem.top) {
                        if (lastItem.bottom != nextItem.top) {
                            nextItem.bottom = lastItem.bottom + nextItem.height
                            nextItem.top = lastItem.bottom
                        }

                        if (lastItem.left != nextItem.left) {
                            nextItem.right = lastItem.left + nextItem.width
                            nextItem.left = lastItem.left
                        }
                    } else {
                        nextItem.right = nextItem.width + prevEnd
                        nextItem.left = prevEnd
                    }

                    // lastEnd leaves nextItem out, so nextItem only counts on the next pass if it
                    // is still visible then.
                    lastEnd = prevEnd
                    if (isVisible(nextItem))
                        prevEnd = Math.max(prevEnd, nextItem.right)
                } else {
                    prevEnd = Math.max(lastEnd, lastItem.bottom)
                    firstStart = Math.min(firstStart, lastItem.top)

                    if (lastItem.left < nextItem.left) {
                        if (lastItem.right != nextItem.left) {
                            nextItem.right = lastItem.right + nextItem.width
                            nextItem.left = lastItem.right
                        }

                        if (lastItem.top != nextItem.top) {
                            nextItem.bottom = lastItem.top + nextItem.height
                            nextItem.top = lastItem.top
                        }
                    } else {
                        nextItem.bottom = nextItem.height + prevEnd
                        nextItem.top = prevEnd
                    }

                    lastEnd = prevEnd
                    if (isVisible(nextItem))
                        prevEnd = Math.max(prevEnd, nextItem.bottom)
                }
            }

            // maxBound counts every item, visible or not.
            maxBound = Math.max(
                maxBound,
                Math.max(
                    if (horizontal) lastItem.right else lastItem.bottom,
                    if (horizontal) nextItem.right else nextItem.bottom
                )
            )
        }

        // The final item, or a single one, counts when visible, whether or not one before it was.
        sortedItems.lastOrNull()?.takeIf { isVisible(it) }?.let {
            firstStart = Math.min(firstStart, if (horizontal) it.left else it.top)
            prevEnd = Math.max(prevEnd, if (horizontal) it.right else it.bottom)
        }

        usedSize = prevEnd
        // With no visible item there is nothing to start from, so minStart is 0.
        minStart = if (firstStart == Int.MAX_VALUE) 0 else firstStart
    }

    /**
     * Calculates scroll range of a single axis.
     */
    @Suppress("unused")
    fun computeScrollRange(scrollOffset: Int, paddingStart: Int, paddingEnd: Int): Int {
        // Example: origin 10, scrollOffset 50, minStart 0 and paddingStart 8 give minOffset -48.
        // Extent 500, margin 20, usedSize 300 and paddingEnd 8 give maxOffset 212, which is
        // returned.
        val adjScrollOffset = scrollOffset - origin

        minOffset = minStart - adjScrollOffset - paddingStart
        maxOffset = adjScrollOffset + extent - margin - usedSize - paddingEnd

        return Math.max(minOffset, maxOffset)
    }

    fun isVisible(item: LayoutItem): Boolean {
        val adjAnchor = anchor - origin

        // Visible when the item reaches into the window from anchor-origin-margin to
        // anchor-origin+extent, with both ends included.
        return if (!horizontal) {
            ((item.top >= adjAnchor - margin) || (item.bottom >= adjAnchor - margin)) &&
                    ((item.top <= adjAnchor + extent) || (item.bottom <= adjAnchor + extent))
        } else {
            ((item.left >= adjAnchor - margin) || (item.right >= adjAnchor - margin)) &&
                    ((item.left <= adjAnchor + extent) || (item.right <= adjAnchor + extent))
        }
    }
}
