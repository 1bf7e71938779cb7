/*
 * Decoded response with a return code, an error message and optional products keyed by string.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetProductRsp(
    val retcode: Int,
    val errmsg: String,
    val products: Map<String, Product>? = null
)
