/*
 * Robolectric tests of the in-app purchase layer: mapping store response codes to IAPResult, the
 * on-device PurchaseStore of Amazon receipts, the callbacks that settle React Native promises, and
 * the IAP bridge of an app started against a MockWebServer. Promises are RecordingPromise
 * instances whose value holds what they resolved with, or "result: message" on rejection.
 */
package billing

import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.model.ProductType
import com.calletro.app.startApp
import com.calletro.iap.uni.api.IBillingAPI.IAPResult
import com.calletro.plugin.billing.StandInBillingStore
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.reactnative.RecordingPromise
import com.calletro.reactnative.settle
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import iap.bridge.AcknowledgedCallback
import iap.bridge.CalletroIAPBridge
import iap.bridge.ConsumedCallback
import iap.bridge.RestoredPurchasesCallback
import iap.bridge.SkuDetailsCallback
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import purchase.store.PurchaseStore
import store.billing.Purchase
import store.billing.Sku
import java.util.Date

@RunWith(RobolectricTestRunner::class)
// The SDK's classes lack stack map frames; Robolectric's instrumentation computes them.
@Config(instrumentedPackages = ["com.amazon"])
class BillingTest {
    /**
     * Handed to startApp in the last test and shut down after each test.
     */
    private val server = MockWebServer()
    private val sku = Sku("monthly", "1.99 USD", "Monthly", "One month", 1.99, "USD", true)
    /**
     * The JS form of sku: the Sku fields under these keys, in the constructor's order.
     */
    private val product = mapOf("productIdentifier" to "monthly", "price" to "1.99 USD", "title" to "Monthly",
        "description" to "One month", "priceNumeric" to 1.99, "currencyCode" to "USD", "hasTrialPeriod" to true)

    @After
    fun tearDown() = server.shutdown()

    /**
     * An entitlement receipt bought now; a cancelled receipt also carries a cancel date.
     */
    private fun receipt(sku: String, id: String, cancelled: Boolean = false) = ReceiptBuilder()
        .setSku(sku).setReceiptId(id).setProductType(ProductType.ENTITLED).setPurchaseDate(Date())
        .setCancelDate(if (cancelled) Date() else null).build()

    @Test
    fun playResponseCodesMapToStoreNeutralResults() {
        assertEquals(IAPResult.userCanceled, IapResultMapper.toIapResult(1))
        assertEquals(IAPResult.alreadyOwned, IapResultMapper.toIapResult(7))
        assertEquals(IAPResult.generalError, IapResultMapper.toIapResult(0))
    }

    @Test
    fun purchaseStoreKeepsActiveAmazonReceiptsBySkuAndRemovesCancelledOnes() {
        val store = PurchaseStore(RuntimeEnvironment.getApplication())
        assertFalse(store.hasReceipts())
        store.saveReceipts(listOf(receipt("monthly", "r1"), receipt("yearly", "r2")), "u1")
        // Saving r2 again with a cancel date removes the yearly purchase, while monthly from the
        // first save stays.
        store.saveReceipts(listOf(receipt("yearly", "r2", cancelled = true)), "u1")

        // The receipt id fills both transaction id and receipt, with the user id given to the
        // save.
        val monthly = Purchase("monthly", "r1", "r1", "u1")
        assertEquals(monthly, store.findReceipt("monthly"))
        // A partial sku still finds the monthly purchase.
        assertEquals(monthly, store.findReceipt("month"))
        assertNull(store.findReceipt("yearly"))
        assertEquals(listOf(monthly), store.getAllReceipts())
        assertTrue(store.hasReceipts())

        store.clear2()
        assertFalse(store.hasReceipts())
        assertEquals(emptyList<Purchase>(), store.getAllReceipts())
    }

    @Test
    fun skuDetailsResolveProductsAndAreRememberedByProductId() {
        val promise = RecordingPromise()
        val skus = mutableMapOf<String, Sku>()
        SkuDetailsCallback(promise, skus).onSkuDetailsLoaded(listOf(sku))
        // Products resolve as a map holding one product map per Sku, and each Sku is remembered
        // under its product id.
        assertEquals(mapOf("products" to listOf(product)), (promise.value as ReadableMap).toHashMap())
        assertEquals(mapOf("monthly" to sku), skus)
    }

    @Test
    fun restoredPurchasesResolveAnArrayOfPurchaseMaps() {
        val promise = RecordingPromise()
        RestoredPurchasesCallback(promise).onPurchasesRestored(listOf(Purchase("monthly", "o1", "t1", null, "sig")))
        // A null user id stays as a null entry in the map.
        val purchase = mapOf("productIdentifier" to "monthly", "transactionIdentifier" to "o1", "receipt" to "t1",
            "userId" to null, "signature" to "sig")
        assertEquals(listOf(purchase), (promise.value as ReadableArray).toArrayList())
    }

    @Test
    fun acknowledgeResolvesTrueAndConsumeResolvesTheToken() {
        assertEquals(true, RecordingPromise().also { AcknowledgedCallback(it).onPurchaseAcknowledged() }.value)
        assertEquals("t1", RecordingPromise().also { ConsumedCallback(it).onPurchaseConsumed("t1") }.value)
    }

    @Test
    fun failureRejectsThePromiseWithTheResultCode() {
        val promise = RecordingPromise()
        AcknowledgedCallback(promise).onPurchaseAcknowledgeFailed(IAPResult.generalError, "no store")
        // A rejection carries the IAPResult name and the message joined by a colon.
        assertEquals("generalError: no store", promise.value)
    }

    @Test
    fun theAppsIapBridgeSettlesEachCallFromTheUnpaidBillingStandIn() {
        val bridge = startApp(server).modules.filterIsInstance<CalletroIAPBridge>().single()
        // settle passes a promise to the call and returns what it settled with.
        fun products() = (settle { bridge.loadProducts(WritableNativeArray().apply { pushString("monthly"); pushString("yearly") }, it) }
            as ReadableMap).toHashMap()

        // StandInBillingStore starts with no products, and once sku is added only monthly comes
        // back although yearly was asked for too.
        assertEquals(mapOf("products" to emptyList<Any>()), products())
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL)
            .firstNotNullOf { it.instance as? StandInBillingStore }.products += sku
        assertEquals(mapOf("products" to listOf(product)), products())
        // Restoring gives an empty array, and a token the store does not know rejects both
        // acknowledge and consume.
        assertEquals(emptyList<Any>(), (settle(bridge::restorePurchases) as ReadableArray).toArrayList())
        assertEquals("generalError: Unknown purchase", settle { bridge.acknowledgePurchase("t1", it) })
        assertEquals("generalError: Unknown purchase", settle { bridge.consumePurchase("t1", it) })

        PluginManager.getInstance().disablePlugin("billing_stand_in")
        // With that plugin disabled no billing plugin is left, so the bridge rejects.
        assertEquals("generalError: No billing plugin instances", settle(bridge::restorePurchases))
    }
}
