package ru.jalnotro.sdk.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.jalnotro.sdk.model.MarketProductType

/**
 * An acknowledgement waiting to be sent: token holds the order id, productId the product guid.
 */
@Entity
data class AcknowledgedPurchaseResult(
    @PrimaryKey
    val token: String,
    val productId: String,
    val productType: MarketProductType,
    val count: Int,
)
