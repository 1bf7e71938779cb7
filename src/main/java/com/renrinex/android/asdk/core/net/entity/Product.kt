/*
 * Product record for kotlinx.serialization, in which only id is required.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode as empty strings, and price is kept as unparsed text.
 */
@Serializable
data class Product(val id: String,
                   val name: String = "",
                   val desc: String = "",
                   val logo: String = "",
                   val price: String = "",
                   val unit: String = "",
                   val symbol: String = "",)
