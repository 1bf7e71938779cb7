/*
 * Integer delivery-state codes for an order, numbered 0 through 4.
 */
package com.renrinex.android.asdk.core.net.entity

/***
 * 订单状态。
 */
internal object DeliverStatus {
    /**
     * Zero, set apart from the four named stages after it.
     */
    internal const val Default = 0

    internal const val Processing = 1

    /***
     * 订单正在发货中。
     */
    internal const val Delivering = 2

    /***
     * 订单发货成功。
     */
    internal const val Succeed = 3

    /***
     * 订单发货失败。
     */
    internal const val Failed = 4
}
