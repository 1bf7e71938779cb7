/*
 * SDK initialization request whose single appId field serializes under the key app_id.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SDKInitReq(
    @SerialName("app_id") val appId:String
)
