package com.calletro.iap.uni.api

/** The store-neutral billing API; store implementations report failures as an [IAPResult]. */
interface IBillingAPI {
    enum class IAPResult {
        userCanceled,
        alreadyOwned,
        generalError
    }
}
