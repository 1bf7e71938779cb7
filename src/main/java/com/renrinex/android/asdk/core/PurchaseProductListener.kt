/*
 * Wraps the caller's purchase listener, forwards each result to it, and then runs shared follow-up
 * steps. These steps log the result, close DialogActivity and report the outcome with the product
 * id, or with the channel on failure. They also ask the selected channel to check for purchases
 * that need recovery and clear ASDKManager.currentOrderId.
 */
package com.renrinex.android.asdk.core

import android.content.Context
import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.PublicPurchaseListener
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import util.LogMessageBuilder

/**
 *  购买监听器，中转用，多要做几次操作。
 */
class PurchaseProductListener(
    private val listener: PublicPurchaseListener,
    private val productId: String,
    private val context: Context,
    private val channel: String,
) : PublicPurchaseListener {
    override fun onSucceed(orderId: String) {
        // The caller hears of success before reporting and cleanup, so it already has the result
        // if a later step throws.
        listener.onSucceed(orderId)

        // 上报支付成功事件
        ASDKManager.reportSuccess(orderId, productId, emptyList())

        ASDKManager.logger.info("purchase success $orderId.")

        DialogActivity.close()

        // The channel is looked up again by its id; with no selected channel or an unknown id the
        // recovery check is skipped.
        val channelId = ASDKManager.channelManager.selectedChannel?.id
        if (channelId != null) {
            ASDKManager.channelManager.getChannelById(channelId)?.checkPurchasesNeedRecover()
        }
        // Reset on both the success and failure paths, after the other follow-up steps.
        ASDKManager.currentOrderId = ""
    }

    override fun onFailed(error: Throwable) {
        // The RuStore dialog shows only for a PaymentChannelInternalError whose cause is
        // RuStoreNotInstalledException, and the listener is still told of the failure afterwards.
        if (error is PaymentChannelInternalError) {
            val cause = error.cause
            if (cause is RuStoreNotInstalledException) {
                ASDKManager.showRuStoreNotInstalledDialog(context)
            }
        }
        listener.onFailed(error)
        ASDKManager.logger.info(
            LogMessageBuilder.build("purchase error ")
                .append(error.javaClass.name).append(' ')
                .append(error.message).append('.').toString(),
        )

        DialogActivity.close()
        // 上报支付错误事件
        ASDKManager.reportError(channel, productId, error)

        val channelId = ASDKManager.channelManager.selectedChannel?.id
        if (channelId != null) {
            ASDKManager.channelManager.getChannelById(channelId)?.checkPurchasesNeedRecover()
        }
        ASDKManager.currentOrderId = ""
    }
}
