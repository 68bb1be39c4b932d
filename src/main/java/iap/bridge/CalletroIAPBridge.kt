package iap.bridge

import com.calletro.iap.uni.api.IBillingAPI
import com.calletro.iap.uni.api.IBillingAPI.IAPResult
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.reactnative.utils.toList
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import store.billing.Sku

/**
 * React Native module of the promise-based JS IAP bridge: each call hands a callback around its
 * promise to the billing API, the first initiated plugin whose instance implements [IBillingAPI].
 */
@Suppress("DEPRECATION")
class CalletroIAPBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /** The SKUs loaded so far, by product identifier. */
    private val skuDetailsMap = mutableMapOf<String, Sku>()

    /** Without a billing plugin the promise is rejected, so it still settles. */
    private fun billing(callback: PromiseCallback, call: IBillingAPI.(PromiseCallback) -> Unit) {
        // Plugin types are searched in declaration order, and the first billing instance found is
        // used.
        val billingAPI = Plugin.Type.values().flatMap(PluginManager.getInstance()::getInitiatedPlugins)
            .firstNotNullOfOrNull { it.instance as? IBillingAPI }
        if (billingAPI == null) callback.onBillingClientError(IAPResult.generalError, "No billing plugin instances")
        else billingAPI.call(callback)
    }

    @ReactMethod
    fun loadProducts(productIds: ReadableArray, promise: Promise) =
        billing(SkuDetailsCallback(promise, skuDetailsMap)) { loadSkuDetails(productIds.toList(), it) }

    @ReactMethod
    fun restorePurchases(promise: Promise) = billing(RestoredPurchasesCallback(promise)) { restorePurchases(it) }

    @ReactMethod
    fun acknowledgePurchase(purchaseToken: String, promise: Promise) =
        billing(AcknowledgedCallback(promise)) { acknowledge(purchaseToken, it) }

    @ReactMethod
    fun consumePurchase(purchaseToken: String, promise: Promise) =
        billing(ConsumedCallback(promise)) { consume(purchaseToken, it) }

    /**
     * JS looks the module up by this name, so it must match the JS side.
     */
    override fun getName(): String = "CalletroIAPBridge"
}
