/*
 * Room entity of purchase tokens, keyed by token so each appears once.
 */
package ru.jalnotro.sdk.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AcknowledgedPurchase(
    @PrimaryKey
    @ColumnInfo(name = "token")
    val token: String,
)
