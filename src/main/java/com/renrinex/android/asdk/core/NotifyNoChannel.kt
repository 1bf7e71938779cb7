/*
 * Fails the listener with NoAvailablePaymentChannelException, referenced as one shared value
 * rather than constructed per call.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.NoAvailablePaymentChannelException
import com.renrinex.android.asdk.base.PublicPurchaseListener

fun notifyNoChannel(listener: PublicPurchaseListener) {
    listener.onFailed(NoAvailablePaymentChannelException)
}
