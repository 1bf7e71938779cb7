/*
 * Gson model with the same mapping as ActiveProduct: "id" fills guid, "custom_id" fills id.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

data class BoughtSubscriptionToAcknowledge(
    @SerializedName("id")
    val guid: String,
    @SerializedName("custom_id")
    val id: String,
    @SerializedName("name")
    val name: String
)
