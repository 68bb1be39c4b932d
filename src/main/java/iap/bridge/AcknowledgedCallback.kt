/*
 * Resolves the wrapped React Native promise with true when the billing layer reports a purchase
 * acknowledgement, after logging it.
 */
package iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise

@Suppress("DEPRECATION")
class AcknowledgedCallback(promise: Promise): PromiseCallback(promise) {
    override fun onPurchaseAcknowledged() {
        APLogger.debug("CalletroIAPBridge", "Purchases was acknowledged.")
        promise.resolve(true)
    }
}
