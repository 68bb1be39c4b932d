// Stand-in for a billing store plugin (an outside billing service such as Google Play Billing or
// the Amazon appstore, not rebuilt here). It answers unpaid: it knows no products but those a test
// adds to [products], and no purchases, so restoring finds none and acknowledging or consuming
// fails. The plugin manager creates it from a plugin configuration entry.
package com.calletro.plugin.billing

import com.calletro.iap.uni.api.IBillingAPI
import com.calletro.iap.uni.api.IBillingAPI.IAPResult
import iap.bridge.PromiseCallback
import store.billing.Sku

@Suppress("DEPRECATION")
class StandInBillingStore : IBillingAPI {
    val products = mutableListOf<Sku>()

    override fun loadSkuDetails(productIds: List<String>, callback: PromiseCallback) =
        callback.onSkuDetailsLoaded(products.filter { it.productIdentifier in productIds })

    override fun restorePurchases(callback: PromiseCallback) = callback.onPurchasesRestored(emptyList())

    override fun acknowledge(purchaseToken: String, callback: PromiseCallback) =
        callback.onPurchaseAcknowledgeFailed(IAPResult.generalError, "Unknown purchase")

    override fun consume(purchaseToken: String, callback: PromiseCallback) =
        callback.onPurchaseConsumptionFailed(IAPResult.generalError, "Unknown purchase")
}
