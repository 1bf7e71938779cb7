/*
 * Room database for the SDK's two purchase tables, at schema version 4 with its schema exported.
 */
package ru.jalnotro.sdk.storage

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec

@Database(
    entities = [AcknowledgedPurchase::class, AcknowledgedPurchaseResult::class],
    version = 4,
    exportSchema = true,
    autoMigrations = [AutoMigration(from = 3, to = 4, spec = SdkDataBase.AutoMigration3to4::class)]
)
abstract class SdkDataBase : RoomDatabase() {

    abstract fun acknowledgedPurchaseDao(): AcknowledgedPurchaseDao

    /**
     * Empty spec, so the 3-to-4 migration uses only what Room derives on its own.
     */
    class AutoMigration3to4 : AutoMigrationSpec
}
