package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 订单状态查询响应
 */
@Serializable
data class QueryOrderRsp(
    @SerialName("retcode") val retcode: Int,
    @SerialName("errmsg") val errmsg: String,
    @SerialName("info") val info: List<OrderInfo> = emptyList(),
)
