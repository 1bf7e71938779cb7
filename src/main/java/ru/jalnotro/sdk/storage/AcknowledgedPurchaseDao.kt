/*
 * Room generates the SQL for two tables: AcknowledgedPurchase, served by the Deprecated methods,
 * and AcknowledgedPurchaseResult, served by the rest. Each table has a lookup by tokens, an
 * insert-or-replace, a delete and a read-all.
 */
package ru.jalnotro.sdk.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Acknowledgements waiting to be sent: tokens (deprecated) and orders with their product. Plain
 * (blocking) calls: room-compiler 2.6 cannot read the metadata of Kotlin 2.2's Continuation, so the
 * dispatcher calls them from its background coroutines.
 */
@Dao
interface AcknowledgedPurchaseDao {

    /**
     * Room expands the list into one bind parameter per token; rows whose token is not listed are
     * left out.
     */
    @Query("SELECT * FROM AcknowledgedPurchase WHERE token IN (:tokens)")
    fun findByTokensDeprecated(tokens: List<String>): List<AcknowledgedPurchase>

    /**
     * REPLACE overwrites a stored row with a matching primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDeprecated(purchase: AcknowledgedPurchase)

    @Delete
    fun deleteDeprecated(purchase: AcknowledgedPurchase)

    @Query("SELECT * FROM AcknowledgedPurchase")
    fun getAllDeprecated(): List<AcknowledgedPurchase>

    @Query("SELECT * FROM AcknowledgedPurchaseResult WHERE token IN (:tokens)")
    fun findByTokens(tokens: List<String>): List<AcknowledgedPurchaseResult>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(purchase: AcknowledgedPurchaseResult)

    /**
     * Deleting a token that has no row changes nothing.
     */
    @Query("DELETE FROM AcknowledgedPurchaseResult WHERE token = :token")
    fun delete(token: String)

    @Query("SELECT * FROM AcknowledgedPurchaseResult")
    fun getAll(): List<AcknowledgedPurchaseResult>
}
