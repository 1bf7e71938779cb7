/*
 * Confirmation failure that carries only a message and no cause.
 */
package com.renrinex.android.asdk.base

open class PurchaseConfirmException(
    message: String
) : ASDKException(message, null)
