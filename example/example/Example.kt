package example

import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.jni.JNIProductsGetListener
import com.renrinex.android.asdk.core.net.entity.Product
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A short game that calls the SDK as Unity (or a native game) would, one step after another, and
 * prints what comes back. Steps (-Dexample="..."; separated by ';'):
 *   init APPID | userid set ID | userid get | products ID,ID | jni-products ID,ID | buy ORDER PRODUCT
 *   | store-paid (the jalnotro store app's pay screen answers paid from then on; app jalnotro-app)
 *   | store-orders (the jalnotro store's orders, once acknowledged)
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = GameHost()
        println("stand-in server at ${host.server.url}")
        val steps = System.getProperty("example", "init demo-app; products p1,p2").split(';').map { it.trim() }
        for (step in steps.filter { it.isNotEmpty() }) {
            val words = step.split(Regex("\\s+"))
            println("> $step")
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
                "store-paid" -> host.jalnotroStore.paid = true
                "store-orders" -> {
                    val orders = host.server.jalnotro.orders
                    host.runUntil(5_000) { orders.all { it.confirmed } }
                    println("store orders: ${orders.map { "${it.id} for ${it.accountId}, acknowledged: ${it.confirmed}" }}")
                }
                "buy" -> {
                    UnityPurchaseHelper.purchaseProduct(words[1], words[2])
                    var answer: String? = null
                    host.runUntil {
                        host.jalnotroStore.answerScreens()
                        answer = answer ?: generateSequence { host.messages.poll() }.firstOrNull { it.startsWith("PurchaseProduct") }
                        answer != null
                    }
                    println("answer: $answer")
                }
                else -> println("unknown step: $step")
            }
        }
        host.server.stop()
    }
}
