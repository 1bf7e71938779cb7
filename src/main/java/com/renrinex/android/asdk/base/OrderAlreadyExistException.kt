/*
 * Purchase exception whose message holds the id of an order that already exists.
 */
package com.renrinex.android.asdk.base

class OrderAlreadyExistException(private val orderId: String)
    : PurchaseException("The order with id '$orderId' already exists")
