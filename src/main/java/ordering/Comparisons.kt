package ordering

/**
 * Compares two nullable [Comparable] objects.
 * Nulls are considered less than any other value.
 */
public fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    // Identity check first, so two nulls compare equal and the same object skips compareTo.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1

    // Unchecked cast; a and b must be mutually comparable at runtime or compareTo throws.
    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Returns a comparator that orders [Comparable] objects by their natural order.
 */
public fun <T : Comparable<T>> naturalOrder(): Comparator<T> = NaturalOrderComparator as Comparator<T>
