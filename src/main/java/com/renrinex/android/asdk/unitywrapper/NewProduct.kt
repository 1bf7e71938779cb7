/*
 * Serializable product record; decoding requires only id, and any other missing field becomes an
 * empty string.
 */
package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.Serializable

@Serializable
data class NewProduct(
  val id: String,
  val name: String = "",
  val desc: String = "",
  val logo: String = "",
  val price: String = "",
  val unit: String = "",
)
