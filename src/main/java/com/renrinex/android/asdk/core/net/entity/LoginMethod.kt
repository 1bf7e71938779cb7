/*
 * Serializable login option record; every field has a default, so JSON that omits a key still
 * decodes.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class LoginMethod(
    var type : Int = 0,
    val url : String = "",
    val package_name : String = "",
    val icon : String = "",
    val title : String = "",
    val version_code : Long = 0L,
    val method_id : String = "",
) {
    /**
     * Known codes for the mutable type field; no other integer is rejected here.
     */
    companion object {
        val TYPE_WEBVIEW = 1
        val TYPE_LOCAL_BROWSER = 2
        val TYPE_APP = 3
    }
}
