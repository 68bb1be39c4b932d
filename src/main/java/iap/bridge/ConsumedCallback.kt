/*
 * Resolves the wrapped React Native promise with the consumed purchase's token when consumption is
 * reported, after logging it.
 */
package iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise

@Suppress("DEPRECATION")
class ConsumedCallback(promise: Promise): PromiseCallback(promise) {
    override fun onPurchaseConsumed(purchaseToken: String) {
        APLogger.debug("CalletroIAPBridge", "Purchase consumed.")
        promise.resolve(purchaseToken)
    }
}
