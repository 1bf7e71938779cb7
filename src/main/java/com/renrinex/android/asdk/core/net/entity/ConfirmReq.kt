/*
 * Request body whose single order id is serialized under the key order_id.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ConfirmReq(
    @SerialName("order_id")
    val orderId: String,
)
