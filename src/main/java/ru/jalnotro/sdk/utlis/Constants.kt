/*
 * Internal placeholder values and Authorization header parts; the empty session id is "0", not
 * blank.
 */
package ru.jalnotro.sdk.utlis

internal const val EMPTY_ADVERTISING_ID = ""
internal const val EMPTY_SESSION_ID = "0"
internal const val AUTHORIZATION_BEARER = "Bearer"
internal const val HEADER_AUTHORIZATION = "Authorization"
internal const val EMPTY_MSISDN_ID = ""
