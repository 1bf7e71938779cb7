/*
 * Reports a failure by passing the throwable currently held in the ref to listener.onFailed.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener
import kotlin.jvm.internal.Ref

fun notifyCallbackError(
    listener: PublicPurchaseListener,
    callbackError: Ref.ObjectRef<Throwable>
) {
    listener.onFailed(callbackError.element)
}
