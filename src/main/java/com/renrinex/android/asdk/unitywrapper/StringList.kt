/*
 * Serializable wrapper that carries a list of strings in its data field.
 */
package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.Serializable

@Serializable
data class StringList(val data: List<String>)
