/*
 * Sends purchase analytics events to hook methods that subclasses can override and that do nothing
 * by default. routeEvent compares the event name with each AnalyticsEvents value and passes the
 * params map to the matching hook. Its return value says whether this adapter claimed the event;
 * timed events are never claimed.
 */
package com.calletro.analytics.adapters

import com.calletro.util.APLogger
import java.util.TreeMap

open class AnalyticsPurchaseAdapter : IAnalyticsAdapter {

    companion object {
        private const val TAG = "AnalyticsPurchaseAdapter"
    }

    /**
     * These wire names are the strings routeEvent compares against the incoming event.
     */
    enum class AnalyticsEvents(val value: String){
        PurchaseTriggered("purchase_triggered"),
        PurchaseSuccess("purchase_success"),
        PurchaseCanceled("purchase_canceled"),
        PurchaseFailed("purchase_failed")
    }

    enum class AnalyticsParamsKeys(val value: String) {
        PurchaseName("purchase_name"),
        PurchaseId("purchase_id"),
        PurchasePrice("purchase_price"),
        PurchaseType("purchase_type"),
        RiversConfigurationId("rivers_configuration_id"),
        BuildVersion("build_version"),
        ScreenName("screen_name"),
        FailureError("failure_error"),
        CurrencyCode("currency_code"),
        PriceNumeric("price_numeric"),
        IsTrial("is_trial")
    }

    enum class PurchaseTypeKeys(val value: String) {
        Subscription("Subscription"),
        NonConsumable("Non-consumable"),
        Consumable("Consumable")
    }

    /**
     * Empty by default, so an unhandled purchase event is silently dropped unless a subclass
     * overrides this hook.
     */
    open fun onPurchaseTriggered(params: Map<String, String>) {}

    open fun onPurchaseCanceled(params: Map<String, String>) {}

    open fun onPurchaseSuccess(params: Map<String, String>) {}

    open fun onPurchaseFailed(params: Map<String, String>) {}

    /**
     * Returns true for any of the four purchase event names and false for null or any other name.
     */
    override fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean {

        if (event == null) {
            return false
        }

        when {
            AnalyticsEvents.PurchaseTriggered.value.equals(event) -> {
                // Params are asserted non-null, so a known purchase event with null params throws
                // NullPointerException.
                onPurchaseTriggered(params!!)
            }
            AnalyticsEvents.PurchaseSuccess.value.equals(event) -> {
                onPurchaseSuccess(params!!)
            }
            AnalyticsEvents.PurchaseCanceled.value.equals(event) -> {
                onPurchaseCanceled(params!!)
            }
            AnalyticsEvents.PurchaseFailed.value.equals(event) -> {
                onPurchaseFailed(params!!)
            }
            // Reached only by an AnalyticsEvents value with no branch above; it is logged but
            // still reported as claimed.
            AnalyticsEvents.values().any { it.value == event } -> {
                APLogger.error(TAG, "Missing handler for event $event")
                return true
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Timed events are not handled here, so both timed routes return false.
     */
    override fun routeTimedEventStart(
        event: String?,
        params: TreeMap<String, String>?
    ): Boolean {
        return false
    }

    override fun routeTimedEventEnd(
        event: String?,
        params: TreeMap<String, String>?
    ): Boolean {
        return false
    }

}
