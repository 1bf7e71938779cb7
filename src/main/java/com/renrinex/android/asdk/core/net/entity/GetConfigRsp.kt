/*
 * Serializable config response; any field missing from the payload takes its default, such as
 * retcode -1 and an empty config map.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetConfigRsp(
    val retcode: Int = -1,
    val errmsg: String = "",
    val config: Map<String, String>? = emptyMap(),
    val timestamp: Int = 0,
)
