/*
 * Reports a failed order verification by passing an OrderVerifyFailedException carrying the order
 * id to the listener's onFailed.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.OrderVerifyFailedException
import com.renrinex.android.asdk.base.PublicPurchaseListener

internal suspend inline fun notifyOrderVerifyFailed(listener: PublicPurchaseListener, orderId: String) {
    listener.onFailed(OrderVerifyFailedException(orderId))
}
