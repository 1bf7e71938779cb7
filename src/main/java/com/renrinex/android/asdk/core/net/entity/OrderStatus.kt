package com.renrinex.android.asdk.core.net.entity

/**
 * 订单状态.
 */
object OrderStatus {
    /**
     * 默认状态.
     */
    const val Default = 0

    /**
     * 待支付.
     */
    const val ToPaid = 1

    /**
     * 支付中.
     */
    const val Paying = 2

    /**
     * 支付失败.
     */
    const val PayFailed = 3

    /**
     * 支付成功.
     */
    const val PaySuccess = 4


}
