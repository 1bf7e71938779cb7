/*
 * Serializable plain class with one keyword string; instances compare by identity.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
class GetConfigReq(
    val keyword: String = "",
)
