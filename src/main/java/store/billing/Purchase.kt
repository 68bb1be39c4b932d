package store.billing

/**
 * Represents a purchase
 *
 * @param productIdentifier product identifier
 * @param transactionIdentifier transaction identifier
 * @param receipt receipt data
 * @param userId optional user identifier
 * @param signature optional signature data
 */
data class Purchase(
    val productIdentifier: String,
    val transactionIdentifier: String,
    val receipt: String,
    val userId: String? = null,
    val signature: String? = null
)
