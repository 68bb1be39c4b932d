/*
 * Converts loaded SKU details into a React Native map whose "products" key holds an array of
 * wrapped SKUs, records each SKU in the caller-supplied map under its product identifier, then
 * resolves the promise with the result map.
 */
package iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import store.billing.Sku

@Suppress("DEPRECATION")
class SkuDetailsCallback(promise: Promise, @JvmField val skuDetailsMap: MutableMap<String, Sku>): PromiseCallback(promise) {
    /**
     * The caller's skuDetailsMap is updated in place without clearing, so entries from earlier
     * loads stay and a duplicate identifier keeps the last SKU seen.
     */
    override fun onSkuDetailsLoaded(skuDetails: List<Sku>) {
        APLogger.getLogger().debug("CalletroIAPBridge", "${skuDetails.size} SKU details were loaded.", mapOf("SKUs" to skuDetails.map { it.productIdentifier }))
        val productsResult = WritableNativeArray()
        for (skuDetail in skuDetails) {
            productsResult.pushMap(skuDetail.wrap())
            // remember each loaded SKU by its product identifier
            skuDetailsMap[skuDetail.productIdentifier] = skuDetail
        }
        val result = WritableNativeMap()
        result.putArray("products", productsResult)
        promise.resolve(result)
    }
}
