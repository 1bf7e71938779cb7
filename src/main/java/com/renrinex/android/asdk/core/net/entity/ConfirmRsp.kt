/*
 * Carries an integer retcode and string errmsg, both required when kotlinx.serialization decodes
 * it.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
class ConfirmRsp(
    val retcode: Int,
    val errmsg: String
)
