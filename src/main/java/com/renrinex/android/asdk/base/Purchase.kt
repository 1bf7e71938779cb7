/*
 * Records the outcome of a channel payment: the order fields carried over from a Payment, plus the
 * token, channel order id and extra data the channel returned. fromPayment builds one stamped with
 * the current time, and toString renders it for display.
 */
package com.renrinex.android.asdk.base

import app.asdk.DateFormats

/**
 * 渠道支付之后返回的结果。
 */
class Purchase(
    /**
     * 与[Payment.orderId]一致。
     */
    public val orderId: String,
    /**
     * 商品编号。
     */
    public val productId: String,
    /**
     * 用户id。
     */
    public val userId: String,
    /**
     * 购买的价格。
     */
    public val price: String,
    /**
     * 支付Token。
     */
    public val token: String,
    /**
     * 支付渠道ID。
     */
    public val channelId: Long,
    /**
     * 付费渠道订单号。
     */
    public val channelOrderId: String,
    /**
     * 状态。
     */
    public val status: Int = 0,
    /**
     * 确认状态。
     */
    public val confirmStatus: Int = 0,
    /**
     * 渠道返回的其它信息。
     */
    public val channelExtraData: String?,
    /**
     * 支付结果产生的时间。
     */
    public val createTime: Long,
) : ASDKPublic {

    /**
     * Starts with createTime formatted as a date, then lists selected fields on separate lines.
     * orderId, channelId, status and confirmStatus are left out, and a null channelExtraData
     * prints as the text null.
     */
    override fun toString(): String {
        return StringBuilder().also {
            it.append(DateFormats.dateFormat.get().format(createTime))
                .append("\nproductId:").append(productId)
                .append(", price:").append(price)
                .append("\nuserId:").append(userId)
                .append("\ntoken:").append(token)
                .append("\nchannelOrderId:").append(channelOrderId)
                .append("\nchannelExtraData:").append(channelExtraData)
        }.toString()
    }

    public companion object {
        /**
         * Payment信息转为Purchase。
         */
        public fun fromPayment(
            payment: Payment,
            token: String,
            channelOrderId: String,
            channelExtraData: String?
        ): Purchase {
            // status and confirmStatus keep their default of 0, and createTime records the moment
            // of this conversion.
            return Purchase(
                payment.orderId,
                payment.productId,
                payment.userId,
                payment.price,
                token,
                payment.channelId,
                channelOrderId,
                channelExtraData = channelExtraData,
                createTime = System.currentTimeMillis()
            )
        }
    }
}
