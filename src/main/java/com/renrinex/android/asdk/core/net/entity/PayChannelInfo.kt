/*
 * Holds one payment channel's data, which is read from and written to JSON through
 * kotlinx.serialization.
 */
package com.renrinex.android.asdk.core.net.entity

import com.renrinex.android.asdk.channel.web.WebChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys take these defaults, so className falls back to the web channel's class name.
 */
@Serializable
data class PayChannelInfo(
    val id: Long = 0,
    val name: String = "",
    val desc: String = "",
    val icon: String = "",
    @SerialName("init_params")
    val initParams: MutableMap<String, String>? = null,
    @SerialName("class_name")
    val className: String = WebChannel::class.java.name,
    @SerialName("verify_status") val verifyStatus: Int = 0,
)
