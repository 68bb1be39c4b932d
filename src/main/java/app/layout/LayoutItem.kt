package app.layout

/**
 * An item's edges on both axes; width and height follow from them, so ItemArranger keeps an item's
 * size by moving one edge with the size and then the other.
 */
class LayoutItem(var left: Int, var top: Int, var right: Int, var bottom: Int) {
    /**
     * Both sizes are worked out at each read, so moving one edge changes them at once.
     */
    val width get() = right - left
    val height get() = bottom - top
}
