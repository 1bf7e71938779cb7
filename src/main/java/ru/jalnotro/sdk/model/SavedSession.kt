/*
 * Holds a product GUID paired with its price as an exact decimal amount.
 */
package ru.jalnotro.sdk.model

import java.math.BigDecimal

data class SavedSession(
    val productGuid: String,
    val price: BigDecimal,
)
