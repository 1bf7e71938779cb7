/*
 * Pairs a token callback with whether it asks for login when absent.
 */
package ru.jalnotro.sdk.authorization

internal data class AccessTokenListener(
    val function: (String) -> Unit,
    val loginIfAbsent: Boolean
)
