/*
 * Decodes the biz and beacon_report host lists; missing keys give empty lists, and explicit JSON
 * nulls stay null.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Hosts(
    val biz: List<String>? = emptyList(),
    @SerialName("beacon_report")
    val beaconReport: List<String>? = emptyList(),
)
