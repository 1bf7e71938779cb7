/*
 * Registration reply; without @SerialName, retcode and errmsg serialize under their own property
 * names.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRsp (
    val retcode:Int,
    val errmsg:String
)
