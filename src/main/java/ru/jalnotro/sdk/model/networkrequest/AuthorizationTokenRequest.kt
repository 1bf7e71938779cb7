/*
 * Internal request body that sends accessToken under the JSON key "authorization_code".
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

internal data class AuthorizationTokenRequest(
    @SerializedName("authorization_code")
    val accessToken: String
)
