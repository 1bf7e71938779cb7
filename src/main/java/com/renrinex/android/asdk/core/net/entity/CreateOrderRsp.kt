/*
 * Holds the decoded reply to an order-creation request, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The retcode and errmsg fields are required; any order field missing from the JSON stays null.
 */
@Serializable
data class CreateOrderRsp(
    val retcode:Int,
    val errmsg:String,
    @SerialName("order_id")
    val orderId:String? = null,
    val price:String? = null,
    @SerialName("pay_url")
    val payUrl:String? = null,
    @SerialName("prod_id")
    val prodId:String? = null,
)
