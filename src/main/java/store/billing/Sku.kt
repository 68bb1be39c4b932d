package store.billing

/**
 * Store product representation
 *
 * @param productIdentifier product identifier
 * @param price price
 * @param title localized title
 * @param description localized description
 */
data class Sku(
    var productIdentifier: String,
    var price: String,
    var title: String,
    var description: String,
    val priceNumeric: Double? = null,
    val currencyCode: String? = null,
    val hasTrialPeriod: Boolean? = null
)
