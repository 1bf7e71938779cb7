/*
 * Holds a decoded pay channel list reply; fields absent from the input take the defaults below, so
 * retcode stays -1.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetPayListRsp(
    val retcode: Int = -1,
    val errmsg: String = "",
    val channels: List<PayChannelInfo>? = emptyList()
)
