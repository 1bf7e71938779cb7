/*
 * Saves purchases through the DAO of a shared SDKDatabase and reads them back as Purchase objects.
 * The database field must be assigned before any call, because every method checks it with
 * require. Each method throws IllegalArgumentException while the field is null. New rows get a
 * caller-given status and confirmStatus 0. listPaidPurchases selects status 1, markCompleted sets
 * status 2, and markConfirmed sets confirmStatus 1.
 */
package pay.database

import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.database.SDKDatabase
import com.renrinex.android.asdk.core.database.model.PurchaseEntity

internal object PurchaseStore {

    @JvmField
    var database: SDKDatabase? = null

    fun savePurchase(purchase: Purchase, status: Int) {
        // The mutable property is copied to a local so that require can smart-cast it to non-null
        // for the calls below.
        val db = database
        require(db != null)
        val purchaseEntity: PurchaseEntity = createEntity(purchase, status)
        db.purchaseDao().insertPurchase(purchaseEntity)
    }

    fun listPaidPurchases(): List<Purchase> {
        val db = database
        require(db != null)
        val purchases: List<PurchaseEntity> =
            db.purchaseDao().listPurchasesWithStatus(1)
        return purchases.map {
            it.toPurchase()
        }
    }

    fun listUnconfirmedPurchases(): List<Purchase> {
        val db = database
        require(db != null)
        val purchases: List<PurchaseEntity> = db.purchaseDao().listPurchasesNeedConfirm()
        return purchases.map {
            it.toPurchase()
        }
    }

    fun markCompleted(purchase: Purchase) {
        val db = database
        require(db != null)
        // Looks up the stored row by orderId: if none exists, a new row is inserted with status 2;
        // otherwise only status and updateTime change.
        val purchaseEntity = db.purchaseDao().getPurchase(purchase.orderId)
        if (purchaseEntity == null) {
            val newPurchaseEntity = createEntity(purchase, 2)
            db.purchaseDao().insertPurchase(newPurchaseEntity)
        } else {
            purchaseEntity.status = 2
            purchaseEntity.updateTime = System.currentTimeMillis()
            db.purchaseDao().updatePurchase(purchaseEntity)
        }
    }

    fun markConfirmed(purchase: Purchase) {
        val db = database
        require(db != null)
        val purchaseEntity = db.purchaseDao().getPurchase(purchase.orderId)
        if (purchaseEntity == null) {
            val newPurchaseEntity = createEntity(purchase, 2)
            db.purchaseDao().insertPurchase(newPurchaseEntity)
        } else {
            // Only confirmStatus and updateTime change on an existing row, so its status is kept
            // as stored.
            purchaseEntity.confirmStatus = 1
            purchaseEntity.updateTime = System.currentTimeMillis()
            db.purchaseDao().updatePurchase(purchaseEntity)
        }
    }

    private fun createEntity(purchase: Purchase, status: Int): PurchaseEntity {

        // Fields are copied from the purchase in order; confirmStatus starts at 0, createTime
        // comes from the purchase and updateTime is the current time.
        return PurchaseEntity(
            purchase.orderId,
            purchase.productId,
            purchase.userId,
            purchase.price,
            purchase.token,
            purchase.channelId,
            purchase.channelOrderId,
            purchase.channelExtraData,
            status,
            0,
            purchase.createTime,
            System.currentTimeMillis()
        )
    }
}
