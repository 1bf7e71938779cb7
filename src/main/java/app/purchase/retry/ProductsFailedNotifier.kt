/*
 * Forwards a product loading failure to the listener's onFailed unchanged.
 */
package app.purchase.retry

import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product

suspend fun ValueGetListener<List<Product>>.notifyProductsFailed(e: Throwable) {
    onFailed(e)
}
