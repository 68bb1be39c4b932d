package ordering

/**
 * Comparator that orders [Comparable] objects by their natural order.
 */
internal object NaturalOrderComparator: Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)

    /**
     * Reversing twice returns the natural order singleton, never a new wrapper.
     */
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
