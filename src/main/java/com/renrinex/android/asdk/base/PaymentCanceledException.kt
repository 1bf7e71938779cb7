/*
 * Failure raised when the payment for the given order is canceled.
 */
package com.renrinex.android.asdk.base

class PaymentCanceledException(
    private val orderId: String,
    cause: Throwable?
) : PurchaseException("Payment for the order '$orderId' has been canceled.", cause)
