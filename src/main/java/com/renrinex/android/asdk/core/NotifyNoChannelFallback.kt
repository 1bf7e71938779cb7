/*
 * Fails the listener with NoAvailablePaymentChannelException, and its body is the same as
 * notifyNoChannel's.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.NoAvailablePaymentChannelException
import com.renrinex.android.asdk.base.PublicPurchaseListener

fun notifyNoChannelFallback(listener: PublicPurchaseListener) {
    listener.onFailed(NoAvailablePaymentChannelException)
}
