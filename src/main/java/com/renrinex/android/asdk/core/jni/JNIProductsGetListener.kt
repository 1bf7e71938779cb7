/*
 * Forwards the result of a product query to native code, tagging both success and failure with the
 * requestId given at construction.
 */
package com.renrinex.android.asdk.core.jni

import androidx.annotation.Keep
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product

@Keep
class JNIProductsGetListener(
    val requestId: Int
) : ValueGetListener<List<Product>> {

    override fun onSucceed(value: List<Product>) {
        // The list is converted to an array before the native call.
        onProductGetSucceed(requestId, value.toTypedArray())
    }

    override fun onFailed(throwable: Throwable) {
        // errCode is the exception's simple class name, so an IOException sends "IOException"; a
        // null message is sent as "", so msg is never null here.
        onProductGetFailed(requestId, throwable.javaClass.simpleName, throwable.message ?: "")
    }

    private external fun onProductGetSucceed(requestId: Int, data: Array<Product>?)

    private external fun onProductGetFailed(requestId: Int, errCode: String, msg: String?)
}
