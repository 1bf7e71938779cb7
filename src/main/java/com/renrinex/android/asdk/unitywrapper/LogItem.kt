/*
 * Serializable log record that pairs a numeric level with a tag and message text.
 */
package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.Serializable

@Serializable
data class LogItem(
    val level: Int,
    val tag: String,
    val msg: String
) {
    override fun toString(): String {
        return "LogItem(level=$level, tag=$tag, msg=$msg)"
    }
}
