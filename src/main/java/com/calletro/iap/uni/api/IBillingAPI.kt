package com.calletro.iap.uni.api

import iap.bridge.PromiseCallback

/** The store-neutral billing API; store implementations report failures as an [IAPResult]. */
@Suppress("DEPRECATION")
interface IBillingAPI {
    /** Reports the SKUs of [productIds] that the store knows to [callback]'s onSkuDetailsLoaded. */
    fun loadSkuDetails(productIds: List<String>, callback: PromiseCallback)

    fun restorePurchases(callback: PromiseCallback)

    fun acknowledge(purchaseToken: String, callback: PromiseCallback)

    fun consume(purchaseToken: String, callback: PromiseCallback)

    /**
     * These tell a user cancel and an already owned item apart from any other failure.
     */
    enum class IAPResult {
        userCanceled,
        alreadyOwned,
        generalError
    }
}
