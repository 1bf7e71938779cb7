/*
 * Serializable model of the SDK init response: fields missing from the payload take their
 * defaults, so a missing retcode reads as -1.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two lists default to empty but become null if the payload sends null.
 */
@Serializable
data class SDKInitRsp(
    val retcode: Int = -1,
    val errmsg: String? = null,
    val encryption: Encryption? = null,
    val hosts: Hosts? = null,
    @SerialName("package_names") val packageNames: List<String>? = emptyList(),
    @SerialName("login_method") val loginMethodList: List<LoginMethod>? = emptyList(),
)
