/*
 * Re-confirms a purchase through ASDKManager.confirmPurchase using FetchMode.Retry.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.Purchase
import app.asdk.FetchMode

internal suspend inline fun retryConfirmPurchase(purchase: Purchase) {
    ASDKManager.confirmPurchase(purchase, FetchMode.Retry)
}
