/*
 * Holds one nullable guid; equality and copy come from the data class.
 */
package ru.jalnotro.sdk.model

data class JwtToken(
    val guid: String?
)
