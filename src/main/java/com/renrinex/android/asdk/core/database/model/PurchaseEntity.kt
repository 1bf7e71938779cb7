/*
 * Room row for one purchase, keyed by order_id; toPurchase copies it into the Purchase type used
 * outside the database.
 */
package com.renrinex.android.asdk.core.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renrinex.android.asdk.base.Purchase

/**
 * status and confirmStatus hold codes from PurchaseStatus and PurchaseConfirmStatus; like
 * updateTime they are vars, so a row can be changed in place and written back with
 * PurchaseDao.updatePurchase.
 */
@Entity(tableName = "purchase")
class PurchaseEntity(
    @PrimaryKey
    @ColumnInfo(name = "order_id")
    val orderId: String,
    @ColumnInfo(name = "product_id")
    val productId: String,
    @ColumnInfo(name = "user_id")
    val userId: String,
    val price: String,
    val token: String,
    @ColumnInfo(name = "channel_id")
    val channelId: Long,
    @ColumnInfo(name = "channel_order_id")
    val channelOrderId: String,
    @ColumnInfo(name = "channel_extra_data")
    val channelExtraData: String?,
    // PurchaseStatus
    var status: Int,
    // PurchaseConfirmStatus
    @ColumnInfo(name = "confirm_status")
    var confirmStatus: Int,
    @ColumnInfo(name = "create_time")
    val createTime: Long,
    @ColumnInfo(name = "update_time")
    var updateTime: Long
) {
    /**
     * updateTime is not copied, so the Purchase carries only createTime.
     */
    fun toPurchase() = Purchase(
        orderId = orderId,
        productId = productId,
        userId = userId,
        price = price,
        token = token,
        channelId = channelId,
        channelOrderId = channelOrderId,
        status = status,
        confirmStatus = confirmStatus,
        channelExtraData = channelExtraData,
        createTime = createTime
    )
}
