/*
 * Signals a failed lookup and puts the missing product id in the message.
 */
package com.renrinex.android.asdk.base

class ProductNotFoundException(
    productId: String
) : ASDKException("Product with id '$productId' not found")
