/*
 * Short subscription reference with only id, guid and name, keyed as in RawSubscription.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("custom_id")
    val id: String,
    @SerializedName("id")
    val guid: String,
    @SerializedName("name")
    val name: String,
)
