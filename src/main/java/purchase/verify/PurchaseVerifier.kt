/*
 * Asks a remote order endpoint whether a purchase is confirmed and resumes the given continuation
 * with the answer. Only a purchased_in_app object with is_confirmed true counts as success.
 * Network and parse failures are retried, and the fourth failure resumes with false, so each path
 * out of the loop resumes the continuation.
 */
package purchase.verify

import com.renrinex.android.asdk.base.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.URL
import kotlin.coroutines.resume
import kotlin.random.Random

class PurchaseVerifier(private val purchase: Purchase, private val continuation: CancellableContinuation<Boolean>) {
    
    // Up to four attempts, with a random back-off of less than a second between them
    suspend fun verify() {
        for (i in 0..3) {
            try {
                val url = URL("https://api.jalnotro.ru/api/public/v1/orders/${purchase.channelOrderId}?token=${purchase.token}")
                // readText does blocking network I/O on the calling thread rather than suspending.
                val jsonText = url.readText()
                val jsonObject = JSONObject(jsonText)

                // A missing object or field gives false and is not retried.
                val success = jsonObject.optJSONObject("purchased_in_app")?.optBoolean("is_confirmed") == true

                continuation.resume(success)

                return
            } catch (e: Exception) {
                if (i == 3) {
                    continuation.resume(false)
                    return
                }
                
                // Cancellation during this delay throws out of verify without resuming the
                // continuation.
                delay(Random.nextLong(1000))
            }
        }
    }
}
