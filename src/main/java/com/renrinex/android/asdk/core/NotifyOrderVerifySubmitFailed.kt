/*
 * Fails the listener with a new OrderVerifySubmitFailedException, built from the given order id on
 * each call.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.OrderVerifySubmitFailedException
import com.renrinex.android.asdk.base.PublicPurchaseListener

fun notifyOrderVerifySubmitFailed(listener: PublicPurchaseListener, orderId: String) {
    listener.onFailed(OrderVerifySubmitFailedException(orderId))
}
