/*
 * User parameters for a purchase; when either JSON key is missing, that field stays null.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

data class PurchaseUserParamsResponse(
    @SerializedName("account_id")
    val obfuscatedAccountId: String?,
    @SerializedName("profile_id")
    val obfuscatedProfileId: String?,
)
