/*
 * Loads every stored purchase still needing confirmation, converts each and passes it with the
 * fetch mode to the SDK manager's confirmation. A throw at any step ends the batch, skipping
 * remaining purchases, and is logged and reported once under "all".
 */
package app.purchase.retry

import app.asdk.FetchMode
import app.purchase.report.PurchaseReporter
import com.renrinex.android.asdk.core.ASDKManager
import pay.database.PurchaseStore

suspend fun confirmAllPurchases(source: FetchMode) {
    @Suppress("TooGenericExceptionCaught")
    try {
        val database = PurchaseStore.database
        // require throws IllegalArgumentException when no database exists, so this case reaches
        // the catch below like any other failure.
        require(database != null)
        val purchaseDao = database.purchaseDao()
        val dbPurchases = purchaseDao.listPurchasesNeedConfirm()
        val toPurchase = dbPurchases.map { it.toPurchase() }
        toPurchase.forEach { purchase ->
            ASDKManager.confirmPurchase(purchase, source)
        }
    } catch (t: Throwable) {
        ASDKManager.logger.warn("${source.name} confirmAllPurchases error. ${t.javaClass.name}", t.message)
        PurchaseReporter.reportStartConfirmPurchase(
            "all",
            ASDKManager.channelManager.getSelectedChannelId(),
            t
        )
    }
}
