/*
 * Internal Gson wrapper for the single "session_id" value, held as sessionId.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

internal data class BuyingSession(
    @SerializedName("session_id")
    val sessionId: String
)
