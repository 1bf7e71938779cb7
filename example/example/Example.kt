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
 *   init APPID | userid set ID | userid get | products ID,ID | jni-products ID,ID
 *   channel ID (before init: the pay list offers only that channel, e.g. store-app's 11 Huawei,
 *   12 Xiaomi, 13 RuStore) | paid (its store's purchases end paid) | own ORDER PRODUCT (its store
 *   holds an unconfirmed purchase, recovered at the next init) | buy ORDER PRODUCT |
 *   install PACKAGE (an app on the device, e.g. ru.vk.store, which RuStore payments need) |
 *   wait SECONDS (runs the main looper: confirmations and recoveries go on after an answer)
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
                "channel" -> host.server.payChannel = words[1].toLong()
                "paid" -> Stores.paid(host.server.payChannel ?: 0)
                "own" -> Stores.own(host.server.payChannel ?: 0, words[1], words[2])
                "wait" -> host.runUntil(words[1].toLong() * 1000) { false }
                "install" -> Stores.install(words[1])
                "buy" -> println("answer: ${Stores.buy(host, words[1], words[2])}")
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
                else -> println("unknown step: $step")
            }
        }
        host.server.stop()
    }
}
