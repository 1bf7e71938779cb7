/*
 * Passes the given throwable straight to the listener's onFailed callback, unchanged.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener

fun notifyFailure(listener: PublicPurchaseListener, e: Throwable) {
    listener.onFailed(e)
}
