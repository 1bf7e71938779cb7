package com.renrinex.android.asdk.base

/**
 * throws if the req orderId is not existing
 */
class OrderNotFoundException(private val orderId: String)
    : ASDKException("Order '$orderId' is not existing.")
