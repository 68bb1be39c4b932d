/*
 * Turns restored purchases into a React Native array, each entry built by the purchase's wrap(),
 * and resolves the wrapped promise with it after logging their product identifiers.
 */
package iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import store.billing.Purchase as Purchase2

@Suppress("DEPRECATION")
class RestoredPurchasesCallback(promise: Promise): PromiseCallback(promise) {
    override fun onPurchasesRestored(purchases: List<Purchase2>) {
        APLogger.getLogger().debug("CalletroIAPBridge", "${purchases.size} purchases were restored.", mapOf("purchases" to purchases.map { it.productIdentifier }))
        val productsResult = WritableNativeArray()
        for (purchase in purchases) {
            productsResult.pushMap(purchase.wrap())
        }
        // An empty list still resolves, with an empty array.
        promise.resolve(productsResult)
    }
}
