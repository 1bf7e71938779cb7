/*
 * Purchase exception naming an order whose handling timed out.
 */
package com.renrinex.android.asdk.base

class OrderHandleTimeoutException(private val orderId: String)
    : PurchaseException("Order '$orderId' handle timeout.")
