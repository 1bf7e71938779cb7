/*
 * Receives a payment's outcome: the resulting Purchase, or the failure cause.
 */
package app.text

import com.renrinex.android.asdk.base.Purchase

interface PurchaseCallback {
    fun onSuccess(purchase: Purchase)
    fun onFailed(cause: Throwable)
}
