/*
 * Gson maps the server's status string onto these constants.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

/**
 * DEFAULT stands for a subscription the user has no order for; an unknown server value reads as null.
 */
enum class SubscriptionStatus {
    /**
     * With no SerializedName, only the exact text "DEFAULT" maps here.
     */
    DEFAULT,
    @SerializedName("active")
    ACTIVE
}
