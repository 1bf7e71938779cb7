package com.renrinex.android.asdk.base

/**
 * Failures arrive as any Throwable, so listeners cannot assume an ASDKException subtype.
 */
interface PublicPurchaseListener : ASDKPublic {
    /**
     * 当购物成功时被调用。
     *
     * @param orderId 订单的唯一标识（[Payment.orderId]）。
     */
    fun onSucceed(orderId: String)

    /**
     * 当支付过程中发生异常时被调用。
     *
     * @param error 支付遇到的异常信息。
     */
    fun onFailed(error: Throwable)
}
