/*
 * Room queries over the purchase table, keyed by order_id, used to store purchases and to find
 * them by id, by status code, or while still awaiting confirmation.
 */
package com.renrinex.android.asdk.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.renrinex.android.asdk.core.database.model.PurchaseEntity

@Dao
interface PurchaseDao {
    @Query("select * from purchase where order_id = :orderId")
    fun getPurchase(orderId: String): PurchaseEntity?

    @Insert
    fun insertPurchase(purchase: PurchaseEntity)

    @Query("select * from purchase where order_id in (:orderIds)")
    fun listPurchasesByIds(orderIds: List<String>): List<PurchaseEntity>

    /**
     * The literal 0 is PurchaseConfirmStatus.NeedConfirm.
     */
    @Query("select * from purchase where confirm_status = 0")
    fun listPurchasesNeedConfirm(): List<PurchaseEntity>

    /**
     * Room matches the row by its primary key, order_id; if no row has that key, nothing changes.
     */
    @Update
    fun updatePurchase(purchase: PurchaseEntity)

    @Query("select * from purchase where status = :status")
    fun listPurchasesWithStatus(status: Int): List<PurchaseEntity>
}
