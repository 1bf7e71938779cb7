package com.renrinex.android.asdk.base

/**
 * 支付确认回调的监听。
 */
interface PurchaseConfirmListener : ASDKPublic {
    /**
     * 当支付确认被渠道标记为成功时被调用。
     * @param orderId 为充值订单ID，和 [Purchase.orderId]对应。
     */
    fun onSucceed(orderId: String)

    /**
     * From the jalnotro channel, failure arrives as PaymentChannelInternalError wrapping a
     * PurchaseConfirmException.
     */
    fun onFailed(error: Throwable)
}
