/*
 * Room database holding only the purchase table; Room generates the purchaseDao implementation,
 * and any schema change needs a higher version.
 */
package com.renrinex.android.asdk.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.renrinex.android.asdk.core.database.dao.PurchaseDao
import com.renrinex.android.asdk.core.database.model.PurchaseEntity

@Database(entities = [PurchaseEntity::class], version = 1, exportSchema = false)
abstract class SDKDatabase : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao
}
