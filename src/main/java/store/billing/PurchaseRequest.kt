package store.billing

/**
 * Purchase request with required information to start a purchase flow.
 *
 * @param productIdentifier product identifier
 */
data class PurchaseRequest(
    var productIdentifier: String
)
