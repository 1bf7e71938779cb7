/*
 * Fails a product-list request at once, passing the no-available-payment-channel exception object
 * to the listener's onFailed.
 */
package app.purchase.retry

import com.renrinex.android.asdk.base.NoAvailablePaymentChannelException
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product

suspend fun notifyNoPaymentChannel(
    listener: ValueGetListener<List<Product>>
) {
    listener.onFailed(NoAvailablePaymentChannelException)
}
