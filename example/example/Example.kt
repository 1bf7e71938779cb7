package example

import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.database.model.PurchaseEntity
import com.renrinex.android.asdk.core.jni.JNIProductsGetListener
import com.renrinex.android.asdk.core.net.entity.Product
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import pay.database.PurchaseStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A short game that calls the SDK as Unity (or a native game) would, one step after another, and
 * prints what comes back. Steps (-Dexample="..."; separated by ';'):
 *   init APPID | userid set ID | userid get | products ID,ID | jni-products ID,ID
 *   buy ORDER PRODUCT, then the person's part on the screens it shows:
 *   channel N (tap the Nth pay channel and "Pay now") | channel close |
 *   page cancel (the pay page's Cancel link) | page back (back to the game) | answer yes | answer no
 *   recover [ORDER,ORDER]: recovery on the web channel's purchases in the database, and on the
 *   given orders as the channel would report them paid; prints each one's state after
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = GameHost()
        val screens = Screens(host)
        println("stand-in server at ${host.server.url}")
        val steps = System.getProperty("example", "init demo-app; products p1,p2").split(';').map { it.trim() }
        for (step in steps.filter { it.isNotEmpty() }) {
            val words = step.split(Regex("\\s+"))
            println("> $step")
            val before = screens.waiting() to screens.dialog
            when (words[0]) {
                "init" -> {
                    UnityPurchaseHelper.init(words[1], true)
                    println("init succeeded: ${host.awaitInit()}")
                }
                "userid" -> if (words[1] == "set") UnityPurchaseHelper.setUserid(words[2])
                    else println("userid: ${UnityPurchaseHelper.getUserid()}")
                "products" -> {
                    val ids = words.getOrNull(1)?.split(',').orEmpty()
                    UnityPurchaseHelper.getProducts("{\"data\":[${ids.joinToString(",") { "\"$it\"" }}]}")
                    println("answer: ${host.await("GetProductsOnSucceed", "GetProductsOnFailed")}")
                }
                "jni-products" -> {
                    System.loadLibrary("asdkgame")
                    val done = AtomicBoolean()
                    val native = JNIProductsGetListener(1)
                    ASDKManager.getProducts(words.getOrNull(1)?.split(',').orEmpty(), object : ValueGetListener<List<Product>> {
                        override fun onSucceed(value: List<Product>) = native.onSucceed(value).also { done.set(true) }
                        override fun onFailed(throwable: Throwable) = native.onFailed(throwable).also { done.set(true) }
                    })
                    host.runUntil { done.get() }
                }
                "buy" -> UnityPurchaseHelper.purchaseProduct(words[1], words[2])
                "channel", "page", "answer" -> try {
                    when (words[0]) {
                        "channel" -> screens.chooseChannel(if (words[1] == "close") -1 else words[1].toInt())
                        "page" -> if (words[1] == "cancel") screens.follow(screens.links().single()) else screens.leavePage()
                        else -> screens.answer(words[1] == "yes")
                    }
                } catch (e: Exception) {
                    println("no such screen or dialog now ($e)")
                    continue
                }
                "recover" -> {
                    val db = Executors.newSingleThreadExecutor()
                    val web = ASDKManager.channelManager.getChannelById(1)!!
                    val held = db.submit<List<Purchase>> { PurchaseStore.listUnconfirmedPurchases() }.get().filter { it.channelId == web.getId() }
                    val reported = words.getOrNull(1)?.split(',').orEmpty().filter { id -> held.none { it.orderId == id } }
                        .map { Purchase(it, "", "", "", "", web.getId(), "", 1, 0, null, System.currentTimeMillis()) }
                    val job = ASDKManager.tryRecoverPurchases(web, held + reported)
                    host.runUntil { job.isCompleted }
                    if (held.isEmpty() && reported.isEmpty()) println("no web purchases to recover")
                    for (p in held + reported) {
                        val row = db.submit<PurchaseEntity?> { PurchaseStore.database!!.purchaseDao().getPurchase(p.orderId) }.get()
                        println("${p.orderId}: " + (row?.let {
                            (if (it.status == 2) "verify submitted, " else "waiting for verify, ") + (if (it.confirmStatus == 1) "confirmed" else "not confirmed")
                        } ?: "not recovered"))
                    }
                }
                else -> println("unknown step: $step")
            }
            if (words[0] in listOf("buy", "channel", "page", "answer")) {
                // until Unity hears of the purchase and the SDK is done with it, or a new screen or dialog waits for the person
                var said: String? = null
                host.runUntil {
                    said = said ?: generateSequence { host.messages.poll() }.firstOrNull { it.startsWith("PurchaseProduct") }
                    said != null && ASDKManager.currentOrderId.isEmpty() ||
                        said == null && screens.waiting() != null && screens.waiting() to screens.dialog != before
                }
                println(said?.let { "unity: $it" } ?: screens.waiting()?.let { "waiting: $it" } ?: "nothing yet")
            }
        }
        host.server.stop()
    }
}
