/*
 * Reports an order's handling timeout by passing an OrderHandleTimeoutException carrying the order
 * id to the listener's onFailed.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.OrderHandleTimeoutException
import com.renrinex.android.asdk.base.PublicPurchaseListener

internal suspend inline fun notifyOrderHandleTimeout(listener: PublicPurchaseListener, orderId: String) {
    listener.onFailed(OrderHandleTimeoutException(orderId))
}
