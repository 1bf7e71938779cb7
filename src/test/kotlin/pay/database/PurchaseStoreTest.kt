/*
 * Runs the purchase store against a Room database built in the test. Two purchases are saved with
 * statuses 1 and 2, then read back through the paid and unconfirmed lists as one is marked
 * confirmed and the other completed. Every store call runs on a worker thread, and the test blocks
 * on its result.
 */
package pay.database

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.database.SDKDatabase
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseStoreTest {

    private fun purchase(orderId: String) =
        Purchase(orderId, "p1", "U1", "0.99", "tok-$orderId", 7L, "ch-$orderId", channelExtraData = null, createTime = 1L)

    /** Room refuses queries on the main thread, so the store runs on a worker as in the SDK. */
    private fun <T> onWorker(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun savesListsAndMarksPurchases() {
        PurchaseStore.database = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(), SDKDatabase::class.java, "asdk_test.db"
        ).build()
        onWorker {
            // Only status 1 shows in the paid list, and both statuses count as unconfirmed until
            // they are marked.
            PurchaseStore.savePurchase(purchase("o1"), 1)
            PurchaseStore.savePurchase(purchase("o2"), 2)
        }
        assertEquals(listOf("o1"), onWorker { PurchaseStore.listPaidPurchases() }.map { it.orderId })
        assertEquals(setOf("o1", "o2"), onWorker { PurchaseStore.listUnconfirmedPurchases() }.map { it.orderId }.toSet())

        // A newly built purchase with the same fields is enough for the store to find the saved
        // row.
        onWorker { PurchaseStore.markConfirmed(purchase("o2")) }
        val left = onWorker { PurchaseStore.listUnconfirmedPurchases() }
        assertEquals(listOf("o1"), left.map { it.orderId })
        assertEquals("tok-o1", left[0].token)
        assertEquals(1, left[0].status)

        onWorker { PurchaseStore.markCompleted(purchase("o1")) }
        assertEquals(emptyList<String>(), onWorker { PurchaseStore.listPaidPurchases() }.map { it.orderId })
    }
}
