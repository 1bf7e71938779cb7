/*
 * Reports a cancelled payment by failing the listener with a PaymentCanceledException built from
 * the order id and the CloseChannelSelectDialogException object.
 */
package app.purchase.retry

import com.renrinex.android.asdk.base.CloseChannelSelectDialogException
import com.renrinex.android.asdk.base.PaymentCanceledException
import com.renrinex.android.asdk.base.PublicPurchaseListener

suspend fun notifyPaymentCanceled(listener: PublicPurchaseListener, orderId: String) {
    listener.onFailed(
        PaymentCanceledException(
            orderId,
            CloseChannelSelectDialogException
        )
    )
}
