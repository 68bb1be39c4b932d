package billing

import com.calletro.iap.uni.api.IBillingAPI

/** Maps Google Play billing response codes onto [IBillingAPI.IAPResult]. */
object IapResultMapper {

    private const val BILLING_USER_CANCELED = 1

    private const val BILLING_ITEM_ALREADY_OWNED = 7

    /** Any response code other than a cancel or an already-owned item is reported as a general error. */
    fun toIapResult(responseCode: Int): IBillingAPI.IAPResult =
        when (responseCode) {
            // Response code 1 is the Play Billing cancel code, reported separately so callers can
            // skip error UI.
            BILLING_USER_CANCELED -> IBillingAPI.IAPResult.userCanceled
            BILLING_ITEM_ALREADY_OWNED -> IBillingAPI.IAPResult.alreadyOwned
            else -> IBillingAPI.IAPResult.generalError
        }
}
