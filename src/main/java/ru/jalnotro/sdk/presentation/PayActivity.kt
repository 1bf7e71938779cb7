/*
 * Forwards a payment order to the store's payment screen and reports the outcome to the payment
 * manager. onCreate reads the order from the starting intent and launches SdkPayGeneralActivity
 * for a result. It fails early in debug mode, when no order arrived, or when the store activity is
 * missing. The result callback reports a PayResult or an unknown failure, and every path finishes
 * this activity.
 */
package ru.jalnotro.sdk.presentation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.renrinex.android.asdk.core.R
import ru.jalnotro.pay.ipc.entity.PayResult
import ru.jalnotro.sdk.api.SdkApiClientDispatcher
import ru.jalnotro.sdk.exception.DebugModeException
import ru.jalnotro.sdk.exception.OrderTransferException
import ru.jalnotro.sdk.exception.UnknownPaymentException
import ru.jalnotro.sdk.utlis.getOrder
import ru.jalnotro.sdk.utlis.putOrder

/**
 * Key under which the store returns the PayResult in the result extras.
 */
private const val EXTRA_RESULT = "result"

internal class PayActivity : AppCompatActivity() {

    //region Dependencies
    private val paymentManager = SdkApiClientDispatcher.getPaymentManager()
    //endregion

    //region Activity Lifecycle
    private val storeResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val payResult = result.data?.extras?.getParcelable<PayResult>(EXTRA_RESULT)
        // No order is available in this callback, so the failure is reported with a null order.
        if (payResult == null) paymentManager.onPaymentFail(order = null, exception = UnknownPaymentException())
                else paymentManager.onPaymentResult(payResult)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pay)

        // Recreated while the store's payment screen is open: the first launch's result comes to
        // this launcher, so the screen is not launched again.
        if (savedInstanceState != null) return

        val intent = getIntent()
        val orderDto = intent.getOrder()

        // The debug check comes before the null check, so the failure here may carry a null order.
        if (paymentManager.isDebugPayment()) {
            paymentManager.onPaymentFail(order = orderDto, exception = DebugModeException)
            finish()
            return
        }

        if (orderDto == null) {
            paymentManager.onPaymentFail(order = null, exception = OrderTransferException)
            finish()
            return
        }

        val payIntent = Intent().apply {
            setClassName(
                "ru.jalnotro",
                "ru.jalnotro.feature.sdkpay.presentation.SdkPayGeneralActivity"
            )
            // The same order read from the starting intent is forwarded to the store activity.
            putOrder(orderDto)
        }

        //call activity for result
        try {
            storeResultLauncher.launch(payIntent)
        } catch (e: ActivityNotFoundException) {
            // The order and the exception are passed together so the caller knows which payment
            // could not be shown.
            paymentManager.onShowPaymentActivityFail(orderDto, e)
            finish()
        }
    }
    //endregion
}
