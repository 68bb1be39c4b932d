/*
 * The wrap extensions below turn SKUs and purchases into React Native maps for the JS side.
 */
package iap.bridge

import com.calletro.iap.uni.api.IBillingAPI.IAPResult
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import store.billing.Purchase
import store.billing.Sku

/**
 * Settles one JS promise from the billing callbacks: each subclass resolves it on the success it
 * waits for, and every failure rejects it with the [IAPResult] name as code.
 */
@Deprecated("Callbacks of the promise-based JS IAP bridge")
abstract class PromiseCallback(protected val promise: Promise) {
    /**
     * The success hooks do nothing by default, so a success that the subclass does not override
     * leaves the promise pending.
     */
    open fun onSkuDetailsLoaded(skuDetails: List<Sku>) {}

    open fun onPurchasesRestored(purchases: List<Purchase>) {}

    open fun onPurchaseAcknowledged() {}

    open fun onPurchaseConsumed(purchaseToken: String) {}

    /**
     * The failure hooks are not open, so every subclass rejects the same way, with the suggestion
     * as the rejection message.
     */
    fun onSkuDetailsLoadingFailed(result: IAPResult, suggestion: String) = promise.reject(result.name, suggestion)

    fun onPurchaseLoadingFailed(result: IAPResult, suggestion: String) = promise.reject(result.name, suggestion)

    fun onPurchaseAcknowledgeFailed(result: IAPResult, suggestion: String) = promise.reject(result.name, suggestion)

    fun onPurchaseConsumptionFailed(result: IAPResult, suggestion: String) = promise.reject(result.name, suggestion)

    fun onBillingClientError(result: IAPResult, suggestion: String) = promise.reject(result.name, suggestion)
}

fun Sku.wrap(): WritableMap = WritableNativeMap().apply {
    putString("productIdentifier", productIdentifier)
    putString("price", price)
    putString("title", title)
    putString("description", description)
    // Null numeric and boolean fields are left out of the map rather than written, so JS sees the
    // key missing.
    priceNumeric?.let { putDouble("priceNumeric", it) }
    putString("currencyCode", currencyCode)
    hasTrialPeriod?.let { putBoolean("hasTrialPeriod", it) }
}

fun Purchase.wrap(): WritableMap = WritableNativeMap().apply {
    putString("productIdentifier", productIdentifier)
    putString("transactionIdentifier", transactionIdentifier)
    putString("receipt", receipt)
    putString("userId", userId)
    putString("signature", signature)
}
