/*
 * Purchase exception for an order that failed to be created; it keeps the underlying cause.
 */
package com.renrinex.android.asdk.base

class OrderCreateFailedException(private val orderId: String, cause: Throwable?)
    : PurchaseException("Order '$orderId' create failed.", cause)
