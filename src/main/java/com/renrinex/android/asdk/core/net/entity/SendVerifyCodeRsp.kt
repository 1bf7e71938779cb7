/*
 * Serializable response pairing a numeric retcode with its errmsg text; both keys must be present
 * when decoded.
 */
package com.renrinex.android.asdk.core.net.entity

@kotlinx.serialization.Serializable
data class SendVerifyCodeRsp(
    val retcode: Int,
    val errmsg: String
)
