/*
 * Declares callbacks for the outcome of each billing step: loading product details and purchases,
 * restoring, acknowledging and consuming purchases, plus client errors. Every failure callback
 * receives an integer code and a suggestion string.
 */
package com.calletro.iap.uni.play.impl

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

interface BillingListener {
    fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>)

    fun onSkuDetailsLoadingFailed(code: Int, suggestion: String)

    fun onPurchaseLoaded(purchases: List<Purchase>)

    fun onPurchaseLoadingFailed(code: Int, suggestion: String)

    fun onPurchasesRestored(restoredPurchases: List<Purchase>)

    fun onPurchaseAcknowledged()

    fun onPurchaseAcknowledgeFailed(code: Int, suggestion: String)

    fun onPurchaseConsumed(purchaseToken: String)

    fun onPurchaseConsumptionFailed(code: Int, suggestion: String)

    fun onBillingClientError(code: Int, suggestion: String)
}
