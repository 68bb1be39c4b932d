package ordering

/**
 * Comparator that orders [Comparable] objects in the reverse of their natural order.
 */
internal object ReverseOrderComparator: Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)

    /**
     * Reversing the reverse comparator yields the shared natural order singleton.
     */
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
