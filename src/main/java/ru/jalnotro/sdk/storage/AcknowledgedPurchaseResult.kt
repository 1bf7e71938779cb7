package ru.jalnotro.sdk.storage

import ru.jalnotro.sdk.model.MarketProductType

/**
 * Not a Room entity; the stored table keeps only the token.
 */
data class AcknowledgedPurchaseResult(
    val token: String,
    val productId: String,
    val productType: MarketProductType,
    val count: Int,
)
