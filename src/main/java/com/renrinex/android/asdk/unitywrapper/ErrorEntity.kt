/*
 * Serializable pair of an error type and its message, with a toString that labels both fields.
 */
package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.Serializable

//错误实体
@Serializable
data class ErrorEntity(
    val type: String, //错误类型
    val message: String // 错误描述
) {
    override fun toString(): String {
        return "errorEntity type: $type, message: $message"
    }

}
