package example

import app.listener.EventCallback
import app.listener.CallbackRegistry
import collect.CollectContext
import com.dallevex.security.hydeviceid.NativeBridge
import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.SDKInitConfig
import com.renrinex.android.asdk.core.jni.JNILogCallback
import com.renrinex.android.asdk.core.jni.JNIProductsGetListener
import com.renrinex.android.asdk.core.jni.JNIPurchaseProductListener
import com.renrinex.android.asdk.core.net.entity.Product
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import com.util.phoneInfo.PhoneInfo
import com.zeus.unitynativedownloader.DownloadHelper
import com.zeus.unitynativedownloader.IDownloadArg
import java.io.File
import android.os.Looper
import app.config.RainbowConfigUtils
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager
import com.renrinex.android.asdk.core.z
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import com.renrinex.android.asdk.core.database.model.PurchaseEntity
import java.util.concurrent.atomic.AtomicBoolean
import pay.database.PurchaseStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FileRoute
import standin.StandInLoginApp

/**
 * A short game that calls the SDK as Unity (or a native game) would, one step after another, and
 * prints what comes back. Steps (-Dexample="..."; separated by ';'):
 *   init APPID | userid set ID | userid get | products ID,ID |
 *   jni-init APPID (init as a native game, its log lines to the native side) | jni-products ID,ID |
 *   config KEY | background | foreground | dump | events |
 *   install-login-app VERSION (the stand-in login app that the app login method names) |
 *   login ACTION... with, in the person's order: tap METHOD_ID (web, browser, app); visit (sign in on
 *   the page) or answer (sign in in the login app); return (come back to the game from the browser
 *   or the login app) or close-page (back on the web page); find (the find-account page); close or back
 *   buy ORDER PRODUCT | jni-buy ORDER PRODUCT (a native game's purchase, through core/jni) |
 *   store-orders (the jalnotro store's orders, once acknowledged; app jalnotro-app)
 *   channel ID (before init: the pay list offers only that channel, e.g. store-app's 11 Huawei,
 *   12 Xiaomi, 13 RuStore; store-app's buys need it) | install PACKAGE (an app on the device, e.g. ru.vk.store, which RuStore
 *   payments need) | wait SECONDS (runs the main looper: confirmations and recoveries go on after an answer)
 *   buy ORDER PRODUCT with demo-app (the web channel), then the person's part on the screens it shows:
 *   choose N (tap the Nth pay channel and "Pay now") | choose close |
 *   page cancel (the pay page's Cancel link) | page back (back to the game) | answer yes | answer no
 *   recover: recovery, as at init, on each channel's purchases in the database and on what its
 *   store holds; prints each one's state after
 *   download NAME[,NAME...] DEST [md5 HEX | crc32 N] (the mirrors {server}/files/NAME, a folder
 *   given by -Dfiles=DIR) | phoneinfo FUNCTION [PARAMS] | deviceids
 * At its end it prints the report events that the stand-in server received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // GameHost must exist before Screens, whose init installs its os step as everyTurn.
        val host = GameHost()
        val screens = Screens(host)
        // With -Dfiles set, requests under /files/ are served from that folder, made absolute so a
        // relative path follows the working directory.
        System.getProperty("files")?.let { host.server.route("/files/", FileRoute(File(it).absoluteFile, "/files/")) }
        println("stand-in server at ${host.server.url}")
        // Without the property the script is "init demo-app; products p1,p2"; empty pieces, such
        // as after a trailing ';', are filtered out below.
        val steps = System.getProperty("example", "init demo-app; products p1,p2").split(';').map { it.trim() }
        for (step in steps.filter { it.isNotEmpty() }) {
            // Steps that read words[1] or words[2] need those words present in the step.
            val words = step.split(Regex("\\s+"))
            println("> $step")
            // Reads appId from the SDK, so this is true only after an init with demo-app; it picks
            // both everyTurn and whether the waiting loop after the step runs.
            val web = ASDKManager.appId == "demo-app" && words[0] in listOf("buy", "jni-buy", "choose", "page", "answer")
            // the OS's part in the web buy's screens; the login and store steps play their own
            host.everyTurn = if (web) screens::os else ({})
            // What waited before the step; the web loop below compares against it to tell a new
            // screen or dialog from the old one.
            val before = screens.waiting() to screens.dialog
            when (words[0]) {
                "init" -> {
                    UnityPurchaseHelper.init(words[1], true)
                    // awaitInit pumps the looper until init's job ends, then reports whether the
                    // context init succeeded.
                    println("init succeeded: ${host.awaitInit()}")
                }
                "jni-init" -> {
                    // The native library must be loaded before the JNI log callback forwards
                    // lines; repeated loadLibrary calls with the same name are ignored.
                    System.loadLibrary("asdkgame")
                    ASDKManager.init(host.activity, SDKInitConfig.Builder(words[1]).setLogCallback(JNILogCallback).build())
                    println("init succeeded: ${host.awaitInit()}")
                }
                "channel" -> host.server.payChannel = words[1].toLong()
                "wait" -> host.runUntil(words[1].toLong() * 1000) { false }
                "install" -> Stores.install(words[1])
                "userid" -> if (words[1] == "set") UnityPurchaseHelper.setUserid(words[2])
                    else println("userid: ${UnityPurchaseHelper.getUserid()}")
                "products" -> {
                    // No ID list gives an empty list, so the request becomes {"data":[]}; "p1,p2"
                    // becomes {"data":["p1","p2"]}.
                    val ids = words.getOrNull(1)?.split(',').orEmpty()
                    UnityPurchaseHelper.getProducts("{\"data\":[${ids.joinToString(",") { "\"$it\"" }}]}")
                    // Waits for whichever callback message comes first; other messages polled
                    // meanwhile are dropped.
                    println("answer: ${host.await("GetProductsOnSucceed", "GetProductsOnFailed")}")
                }
                "jni-products" -> {
                    System.loadLibrary("asdkgame")
                    // The listener may answer on another thread while the main thread polls, hence
                    // an atomic flag.
                    val done = AtomicBoolean()
                    val native = JNIProductsGetListener(1)
                    // Each answer is forwarded unchanged to the native listener; the wrapper only
                    // marks completion.
                    ASDKManager.getProducts(words.getOrNull(1)?.split(',').orEmpty(), object : ValueGetListener<List<Product>> {
                        override fun onSucceed(value: List<Product>) = native.onSucceed(value).also { done.set(true) }
                        override fun onFailed(throwable: Throwable) = native.onFailed(throwable).also { done.set(true) }
                    })
                    host.runUntil { done.get() }
                }
                "config" -> {
                    // The callback may run off the main thread; the blocking queue carries its
                    // value to the looper loop.
                    val value = LinkedBlockingQueue<String>()
                    RainbowConfigUtils.requestConfig(words[1]) { value.add(it) }
                    host.runUntil { value.isNotEmpty() }
                    // poll gives null when 20 s passed without a value.
                    println("config ${words[1]} = ${value.poll()} (cached: ${RainbowConfigUtils.getCachedValue(words[1])})")
                }
                "background", "foreground" -> {
                    // Moves the Activity through the lifecycle the OS would; the second of looper
                    // time lets the SDK's background delay pass before the flag is read.
                    if (words[0] == "background") host.controller.pause().stop() else host.controller.start().resume()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    println("in background: ${ASDKAppLifecycleManager.isBackground}")
                }
                "dump" -> dump()
                "events" -> printEvents(host)
                "install-login-app" -> StandInLoginApp(host.server).install(words[1].toInt())
                "login" -> {
                    // Replaces the everyTurn chosen above, so the SDK's waiting screen is dropped
                    // on every turn of the login.
                    val person = LoginSteps(host)
                    host.everyTurn = person::os
                    person.open()
                    println("login methods: ${person.methods()}")
                    // One iterator serves the loop and tap, so tap consumes its method id as the
                    // next word: "login tap web visit return" reads tap, web, visit, return.
                    val acts = words.drop(1).iterator()
                    for (act in acts) when (act) {
                        "tap" -> {
                            // tap must be followed by a method id within the same step.
                            val id = acts.next()
                            if (id !in person.methods()) {
                                // the person finds no such method and goes back to the game
                                println("the login screen does not list $id")
                                person.back()
                                // break leaves only the act loop; the await below still runs.
                                break
                            }
                            person.tap(id)
                            println("opened: ${person.page ?: person.appRequest}")
                        }
                        "visit" -> println("page: ${person.visit()}")
                        "answer" -> println("login app signed in: ${person.answerInApp()}")
                        "return" -> host.leaveAndReturn()
                        "close-page" -> person.closePage()
                        "find" -> println("contact page: ${person.findAccount()}")
                        "close" -> person.close()
                        "back" -> person.back()
                        else -> println("unknown login step: $act")
                    }
                    // Waits up to 20 s for the login's success or failure message.
                    println("answer: ${host.await("LoginOnSucceed", "LoginOnFailed")}")
                }
                "store-orders" -> {
                    // Rereads the server's orders each turn until all are acknowledged or 5 s
                    // pass; an empty list passes at once.
                    val orders = host.server.jalnotro.orders
                    host.runUntil(5_000) { orders.all { it.confirmed } }
                    println("store orders: ${orders.map { "${it.id} for ${it.accountId}, acknowledged: ${it.confirmed}" }}")
                }
                "buy", "jni-buy" -> {
                    // start defers the call so each app branch chooses when to make it: buy goes
                    // through the Unity helper, jni-buy through the core with nativePurchase's
                    // listener.
                    val start = if (words[0] == "buy") ({ UnityPurchaseHelper.purchaseProduct(words[1], words[2]) })
                        else ({ ASDKManager.purchaseProduct(host.activity, words[1], words[2], nativePurchase(host)) })
                    // For demo-app only the call is made here; the web loop after the when waits
                    // for its answer.
                    if (ASDKManager.appId == "demo-app") {
                        start()
                    } else if (ASDKManager.appId != "jalnotro-app") {
                        // Any app other than demo-app and jalnotro-app hands start to Stores.buy
                        // and prints what it returns.
                        println("answer: ${Stores.buy(host, words[1], words[2], start)}")
                    } else {
                        start()
                        // Each turn the store app answers its screens and the first
                        // PurchaseProduct message is kept; the loop also needs currentOrderId
                        // cleared, so the next step starts with no order in progress.
                        var answer: String? = null
                        host.runUntil {
                            host.jalnotroStore.answerScreens()
                            // Messages polled before the PurchaseProduct one are dropped.
                            answer = answer ?: generateSequence { host.messages.poll() }.firstOrNull { it.startsWith("PurchaseProduct") }
                            answer != null && ASDKManager.currentOrderId.isEmpty()
                        }
                        println("answer: $answer")
                    }
                }
                "choose", "page", "answer" -> try {
                    when (words[0]) {
                        "choose" -> screens.chooseChannel(if (words[1] == "close") -1 else words[1].toInt())
                        "page" -> if (words[1] == "cancel") screens.follow(screens.links().single()) else screens.leavePage()
                        else -> screens.answer(words[1] == "yes")
                    }
                } catch (e: Exception) {
                    // Any exception here, such as no channel screen on top or no dialog, is
                    // reported; continue then skips the web waiting loop for this step.
                    println("no such screen or dialog now ($e)")
                    continue
                }
                "recover" -> {
                    // as at init: each channel's purchases in the database, and what the channel's store holds
                    val db = Executors.newSingleThreadExecutor()
                    // The database is read on a single-thread executor, and get() blocks until the
                    // list is back.
                    val held = db.submit<List<Purchase>> { PurchaseStore.listUnconfirmedPurchases() }.get()
                    // Each channel first checks its store, then recovery starts with only that
                    // channel's held purchases; the returned jobs are awaited below.
                    val jobs = ASDKManager.channelManager.channelsById.values.map { channel ->
                        channel.checkPurchasesNeedRecover()
                        ASDKManager.tryRecoverPurchases(channel, held.filter { it.channelId == channel.getId() })
                    }
                    host.runUntil { jobs.all { it.isCompleted } }
                    if (held.isEmpty()) println("no purchases to recover in the database")
                    for (p in held) {
                        // Each row is read again after recovery; a missing row prints "not
                        // recovered".
                        val row = db.submit<PurchaseEntity?> { PurchaseStore.database!!.purchaseDao().getPurchase(p.orderId) }.get()
                        println("${p.orderId}: " + (row?.let {
                            (if (it.status == 2) "verify submitted, " else "waiting for verify, ") + (if (it.confirmStatus == 1) "confirmed" else "not confirmed")
                        } ?: "not recovered"))
                    }
                }
                "download" -> {
                    // The fourth word picks the check: md5 gives 1, crc32 gives 2, anything else
                    // or nothing gives 0. The fifth word is the check value, empty when absent.
                    val check = words.getOrNull(3)
                    val arg = GameDownload(words[1].split(',').map { "${host.server.url}/files/$it" }.toTypedArray(), words[2],
                        if (check == "md5") 1 else if (check == "crc32") 2 else 0, words.getOrNull(4).orEmpty())
                    val helper = DownloadHelper.CreateDownloader(arg)
                    helper.StartDownLoad()
                    // Waits up to two minutes for OnComplete; poll then gives its success flag, or
                    // null on timeout.
                    host.runUntil(120_000) { arg.result.isNotEmpty() }
                    println("download complete: ${arg.result.poll()}, received ${helper.TotalReceived()} bytes, top error ${helper.TopPriorityError()}")
                }
                "phoneinfo" -> println("phone info: " + PhoneInfo.jniCall(words[1], step.split(Regex("\\s+"), 3).getOrElse(2) { "" }))
                "deviceids" -> {
                    // The context is set before CallbackRegistry starts the native module.
                    CollectContext.context = host.activity.applicationContext
                    // Reading deviceEvents registers the listener on first use, before getInstance
                    // starts the module; the list is printed as it stands at that moment.
                    val events = deviceEvents
                    CallbackRegistry.getInstance() // starts the native module, which tells the listeners
                    println("device ids: CDID ${NativeBridge.getCDIDNative()}, SDID ${NativeBridge.getSDIDNative()}; events: $events")
                }
                else -> println("unknown step: $step")
            }
            // The loop ends in one of two ways. A PurchaseProduct message came, the order is
            // cleared and every finished screen is dropped. Or no message came but something new
            // waits for the person.
            if (web) {
                // until Unity hears of the purchase, the SDK is done with it and its screens are gone, or a new screen or dialog waits for the person
                var said: String? = null
                host.runUntil {
                    said = said ?: generateSequence { host.messages.poll() }.firstOrNull { it.startsWith("PurchaseProduct") }
                    said != null && ASDKManager.currentOrderId.isEmpty() && screens.settled ||
                        said == null && screens.waiting() != null && screens.waiting() to screens.dialog != before
                }
                // Prints the answer, else what waits, else "nothing yet" after the 20 s timeout.
                println(said?.let { "answer: $it" } ?: screens.waiting()?.let { "waiting: $it" } ?: "nothing yet")
            }
        }
        host.runUntil(2_000) { false } // the last posts arrive
        printEvents(host)
        host.server.stop()
    }

    /** The game's listener of the device-id events, registered once. */
    private val deviceEvents by lazy { mutableListOf<String>().also { events -> CallbackRegistry.instance.listeners.add(EventCallback { events.add(it) }) } }

    /** A native game's purchase listener (core/jni); its answer also goes to [GameHost.messages] to tell that it came. */
    private fun nativePurchase(host: GameHost): PublicPurchaseListener {
        // The native library must be loaded before the JNI listener is created.
        System.loadLibrary("asdkgame")
        val native = JNIPurchaseProductListener(1)
        return object : PublicPurchaseListener {
            // The added message carries the PurchaseProduct prefix that the waiting loops look
            // for.
            override fun onSucceed(orderId: String) = native.onSucceed(orderId).also { host.messages.add("PurchaseProduct to the native game: succeeded") }
            override fun onFailed(error: Throwable) = native.onFailed(error).also { host.messages.add("PurchaseProduct to the native game: failed") }
        }
    }

    /** The game's side of a download: mirrors, target path and check (0 none, 1 MD5, 2 CRC32); sliced, no speed limit. */
    private class GameDownload(val urls: Array<String>, val dest: String, val algorithm: Int, val checkValue: String) : IDownloadArg {
        /**
         * OnComplete may run on a download thread; the queue hands its flag to the main loop.
         */
        val result = LinkedBlockingQueue<Boolean>()
        override fun GetSourceUrls() = urls
        override fun GetDestPath() = dest
        override fun GetTargetSize() = 0L
        override fun GetFromIndex() = 0L
        override fun GetToIndex() = 0L
        override fun GetSplitFile() = false
        override fun IsMultiThread() = true
        override fun GetThreadLimit() = 0
        override fun EnableSpeedLimit() = false
        override fun GetCheckAlgorithmType() = algorithm
        override fun GetMD5() = checkValue
        /**
         * Parsed as Long, then truncated to Int, so 4294967295 becomes -1; text that isn't a
         * number gives 0.
         */
        override fun GetCrc32() = checkValue.toLongOrNull()?.toInt() ?: 0
        override fun IsGroupTask() = false
        override fun GetSucNotificationStr() = "Download done"
        override fun GetFailNotificationStr() = "Download failed"
        override fun OnComplete(success: Boolean) { result.add(success) }
    }

    private fun printEvents(host: GameHost) {
        // reports holds each report body the server received; its event and params entries are
        // printed.
        println("report events received: ${host.server.reports.size}")
        host.server.reports.forEach { println("  ${it["event"]} ${it["params"]}") }
    }

    /** The debug dump: headers, report params, configs, stored purchases (the database on a worker thread). */
    private fun dump() {
        // Runs the call on a fresh single-thread executor and blocks on get() for its map.
        val purchases = Executors.newSingleThreadExecutor().submit<Map<String, String>> { z.d() }.get()
        println("debug dump (it answers only inside the example apps that ProcessCheck names):\n  a: ${z.a()}\n  b: ${z.b()}\n  c: ${z.c()}\n  d: $purchases")
    }
}
