/*
 * Base purchase failure; JvmOverloads also gives Java a constructor that takes only a message.
 */
package com.renrinex.android.asdk.base

open class PurchaseException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : ASDKException(message, cause)
