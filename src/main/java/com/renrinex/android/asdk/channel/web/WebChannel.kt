/*
 * Runs a payment through a web page and works out its result afterwards. pay stores the Payment
 * and listener, clears the two result flags and opens the pay URL in an in-app web view activity
 * or the system browser, depending on the mode read in init. The result arrives by a deep link
 * into onOutsidePayCallback or, when the host activity resumes with nothing handled yet, by a
 * dialog asking the user. Both paths lead to checkPayResult, which polls the order status.
 * Finished flows go through onPaySucceed or failPayment, which notify the listener and reset the
 * shared state for the next pay call.
 */
package com.renrinex.android.asdk.channel.web

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

import app.text.ChannelInitParams
import app.text.PayChannel
import app.text.PurchaseCallback

import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.OrderNotFoundException
import com.renrinex.android.asdk.base.PayFailedException
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.PaymentCanceledException
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one payment in flight at a time; a second pay call replaces the stored payment and
 * listener of the first.
 */
class WebChannel : PayChannel, ASDKPublic {

    companion object {
        @JvmStatic
        private val RETRY_DELAYS = arrayOf(1000, 1000, 1000, 1000, 2000, 2500, 3000, 5000, 10000)

        /**
         * Compared with the status query parameter of a link whose host is common.
         */
        const val COMMON_STATUS_CANCELED = "canceled"
        const val COMMON_STATUS_SUCCEED = "succeed"

        /** Debug override of the package name in the pay callback scheme. */
        var DEBUG_PACKAGE_NAME: String? = null
    }

    private var channelId: Long = 0L

    private var payment: Payment? = null
    private var purchaseListener: PurchaseCallback? = null
    /**
     * Set once a callback link has been acted on, so later links for the same payment are dropped
     * and the resume dialog is not shown; cleared when a payment finishes or a new pay starts.
     */
    private var resultHandled = false
    /**
     * Keeps onActivityResume from showing another result dialog on every resume.
     */
    private var resultDialogShown = false
    /**
     * Chosen in init: "1" opens the full-screen web view activity, "2" the half-screen one, and
     * any other value the system browser.
     */
    private var browserMode = "0"

    override fun getId(): Long = channelId

    override fun checkPurchasesNeedRecover() {
        // 支付订单是否需要补发
    }

    override fun init(id: Long, context: Context, channelInitParams: ChannelInitParams) {
        channelId = id
        // If the key is absent, the null value's toString gives "null", which selects the system
        // browser in pay.
        browserMode = channelInitParams.customParams["useInnerBrowser"].toString()
    }

    override fun pay(context: Context, payment: Payment, listener: PurchaseCallback) {
        Logs.Log2.logger.info("---start---pay----"+ASDKManager.isStartingPay)
        // Fails before any state is touched, so a payment already in flight keeps its payment and
        // listener.
        if (payment.payUrl == null) {
            listener.onFailed(Exception("pay url is empty"))
            return
        }
        this.payment = payment
        // Both flags are cleared so this payment gets a fresh chance at a deep link and at the
        // resume dialog.
        resultHandled = false
        resultDialogShown = false
        purchaseListener = listener
            if (browserMode == "1") {
                val intent = Intent(context, PayWebViewActivity::class.java)
                intent.data = Uri.parse(payment.payUrl)
                // An Application context has no task to join, so NEW_TASK is added; an Activity
                // context starts the screen in its own task.
                if (context is Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } else if (browserMode == "2") {
                val intent = Intent(context, PayWebViewHalfScreenActivity::class.java)
                intent.data = Uri.parse(payment.payUrl)
                if (context is Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } else {
                // The browser intent gets NEW_TASK whatever kind of context is passed.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payment.payUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }

    }

    override fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener) {
        // Acknowledges at once with the order id; nothing is checked here.
        listener.onSucceed(purchase.orderId)
    }

    override fun onActivityPause(activity: Activity) {
    }

    override fun onActivityResume(activity: Activity) {
        Logs.Log2.logger.info("---start---pay-----onActivityResume-"+ASDKManager.isStartingPay)
        // 结果尚未处理且未弹过窗时，询问用户支付结果
        if (!ASDKManager.isStartingPay && !resultDialogShown && !resultHandled) {
            resultDialogShown = true
            showResultDialog(activity)
        }
    }

    override fun onOutsidePayCallback(context: Context, data: Uri) {
        // 支付结果的第一时间检测
        if (payment == null) {
            return
        }
        // Only links whose scheme is the app's package name plus ".asdkcallback" are taken; for
        // package com.example.game the scheme must be com.example.game.asdkcallback.
        if (data.scheme != "${context.packageName}.asdkcallback") {
            return
        }
        // A second link for the same payment is dropped.
        if (resultHandled) {
            return
        }
        when (data.host) {
            "payermax" -> {
                // For this host only CLOSED counts as a cancel; any other status, or none, is
                // checked by polling the order.
                if (data.getQueryParameter("status") == "CLOSED") {
                    resultHandled = true
                    failPayment(PaymentCanceledException(payment?.orderId ?: "", null))
                } else {
                    resultHandled = true
                    checkPayResult(context)
                }
            }
            "common" -> {
                when(data.getQueryParameter("status")) {
                    COMMON_STATUS_CANCELED -> {
                        resultHandled = true
                        failPayment(PaymentCanceledException(payment?.orderId ?: "", null))
                    }
                    COMMON_STATUS_SUCCEED -> {
                        resultHandled = true
                        checkPayResult(context)
                    }
                    else -> {
                        resultHandled = true
                        checkPayResult(context)
                    }
                }


            }
            else -> {
                resultHandled = true
                checkPayResult(context)
            }
        }
    }

    private fun showResultDialog(activity: Activity) {
        // A finishing activity cannot host a dialog, so the call returns without asking.
        if (activity.isFinishing) {
            return
        }
        // Yes starts polling; No opens the give-up dialog, whose No comes back here, so the user
        // stays in this loop until they poll or give up. Not cancelable, so Back cannot close it
        // without an answer.
        AlertDialog.Builder(activity)
            .setTitle(R.string.web_channel_result_dialog_title)
            .setMessage(R.string.web_channel_result_dialog_content)
            .setPositiveButton(R.string.yes) { _, _ ->
                checkPayResult(activity)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                showGiveUpDialog(activity)
            }
            .setCancelable(false)
            .show()
            .apply {
                setCanceledOnTouchOutside(false)
            }
    }

    private fun showGiveUpDialog(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.web_channel_give_up_dialog_title)
            .setMessage(R.string.web_channel_give_up_dialog_content)
            .setPositiveButton(R.string.yes) { _, _ ->
                failPayment(PaymentCanceledException(payment?.orderId ?: "", null))
            }
            .setNegativeButton(R.string.no) { _, _ ->
                showResultDialog(activity)
            }
            .show()
            .apply {
                // Set on the shown dialog, with the same effect as the builder's setting: a button
                // must be chosen.
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }
    }

    private fun checkPayResult(context: Context) {
        // Copied to a local so the coroutine keeps this payment even if the field is cleared or
        // replaced while polling.
        val payment = this.payment
        if (payment == null) {
            failPayment(OrderNotFoundException("null"))
            return
        }
        // Runs on the main thread so dialogs can be shown and dismissed directly; each query moves
        // to the IO dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            if (context is Activity) {
                if (context.isFinishing) {
                    failPayment(PayFailedException(payment.orderId))
                    return@launch
                }
            }
            // Indeterminate and not cancelable, so the user waits out the polling.
            val loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.web_channel_checking_payment_result), true, false)
            // 订单结果非瞬间拿到，按 RETRY_DELAYS 的间隔最多查询 5 次订单状态
            for (i in 1..5) {
                delay(RETRY_DELAYS[(i - 1).coerceAtMost(RETRY_DELAYS.lastIndex)].toLong())
                try {
                    val orderInfo = withContext(Dispatchers.IO) {
                        ASDKManager.queryOrderInfo(payment.orderId)
                    }
                    // Status 4 ends in success and 3 in failure; any other status, or a thrown
                    // query, moves to the next attempt.
                    when (orderInfo.status) {
                        4 -> {
                            onPaySucceed()
                            loadingDialog.dismiss()
                            return@launch
                        }
                        3 -> {
                            failPayment(PayFailedException(payment.orderId))
                            if (context is Activity) {
                                if (context.isFinishing) {
                                    return@launch
                                }
                            }
                            loadingDialog.dismiss()
                            return@launch
                        }
                        else -> {
                            continue
                        }
                    }
                } catch (e: Exception) {
                    // 查询失败时继续下一次查询
                }
            }
            // After five attempts without status 4 or 3, the user may retry, which runs a new
            // round of five queries with a new loading dialog, or cancel.
            if (context is Activity) {
                if (context.isFinishing) {
                    return@launch
                }
            }
            loadingDialog.dismiss()
            AlertDialog.Builder(context)
                .setTitle(R.string.sorry)
                .setMessage(R.string.web_channel_payment_result_not_found)
                .setPositiveButton(R.string.retry) { _, _ ->
                    checkPayResult(context)
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    failPayment(PaymentCanceledException(payment.orderId, null))
                }
                .setCancelable(false)
                .show()
                .apply {
                    setCanceledOnTouchOutside(false)
                }
        }
    }

    private fun onPaySucceed() {
        // Builds the Purchase from the stored payment, using empty strings and 0 for missing
        // fields and the current time in milliseconds.
        purchaseListener?.onSuccess(
            Purchase(payment?.orderId ?: "", payment?.productId ?: "", payment?.userId ?: "", payment?.price ?: "", "", payment?.channelId ?: 0L, "", 1, 0, null, System.currentTimeMillis())
        )
        // Clearing the listener means a later result for the same flow finds no listener and
        // reports nothing.
        purchaseListener = null
        payment = null
        resultDialogShown = false
        resultHandled = false
    }

    private fun failPayment(e: Throwable) {
        // Reports the error to the listener if one is still set, then resets every field so the
        // next pay call starts clean.
        purchaseListener?.onFailed(e)
        payment = null
        purchaseListener = null
        resultDialogShown = false
        resultHandled = false
    }

}
