/*
 * Reports a purchase outcome to native code: the order id on success, or the error's simple class
 * name and message on failure, each tagged with requestId.
 */
package com.renrinex.android.asdk.core.jni

import androidx.annotation.Keep
import com.renrinex.android.asdk.base.PublicPurchaseListener

@Keep
class JNIPurchaseProductListener(val requestId: Int) : PublicPurchaseListener {
    override fun onSucceed(orderId: String) {
        onPurchaseProductSucceed(requestId, orderId)
    }

    override fun onFailed(error: Throwable) {
        // A null message is sent as "".
        onPurchaseProductFailed(requestId, error.javaClass.simpleName, error.message ?: "")
    }

    private external fun onPurchaseProductSucceed(requestId: Int, orderId: String)

    private external fun onPurchaseProductFailed(requestId: Int, errCode: String, msg: String?)
}
