/*
 * Purchase exception naming an order whose submission for verification failed.
 */
package com.renrinex.android.asdk.base

class OrderVerifySubmitFailedException(private val orderId: String)
    : PurchaseException("Order '$orderId' submit to verify failed.")
