/*
 * Sets up and drives purchase scenarios under Robolectric. reset returns the billing objects of
 * each pay channel to their start values, while paid and own decide what the next purchase meets.
 * buy starts an order and hands over to play, which pumps the main looper, builds every store page
 * that gets started and sends the Huawei sign-in and pay intents back as activity results. The
 * started and built lists are shared by play, open and build, and only reset clears them, so call
 * reset before each scenario.
 */
package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.huawei.hms.iap.Iap
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory
import ru.rustore.sdk.billingclient.model.purchase.Purchase as RuPurchase
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState

/**
 * The store apps' side for the example and the tests: the stand-in billing services of the store
 * pay channels that the stand-in server's `store-app` lists (by pay channel id), and the device's
 * part in a purchase, since Robolectric starts no activity by itself.
 */
object Stores {
    /**
     * Pay channel ids. paid and own treat every id other than HUAWEI and MI the same way as
     * RUSTORE.
     */
    const val HUAWEI = 11L
    const val MI = 12L
    const val RUSTORE = 13L

    /** The store screens and channel pages that [play] builds when they are started. */
    private val pages = setOf(
        "com.renrinex.android.asdk.channel.huawei.HuaweiPayActivity",
        "ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity",
        "ru.rustore.sdk.billingclient.presentation.PaylibNativeActivity",
        "com.renrinex.android.asdk.core.activity.RustoreNotInstallAlertDialogActivity",
    )

    /** Back to the stand-ins' defaults: nothing owned, every purchase ends canceled. */
    fun reset() {
        Iap.envCode = 0
        Iap.paid = false
        Iap.owned.clear()
        // reset sets payResponseCode to 1 and paid(MI) sets it to 0, so only 0 follows a call to
        // paid for this channel.
        f.a_2.payResponseCode = 1
        f.a_2.owned.clear()
        RuStoreBillingClientFactory.paid = false
        RuStoreBillingClientFactory.payErrorCode = 0
        RuStoreBillingClientFactory.store.clear()
        // Clearing both lists keeps pages and names from an earlier scenario out of the next
        // scenario's checks and out of play's finishing sweep.
        started.clear()
        built.clear()
    }

    /** The user pays in the [channel]'s store from now on. */
    fun paid(channel: Long) = when (channel) {
        HUAWEI -> Iap.paid = true
        MI -> f.a_2.payResponseCode = 0
        else -> RuStoreBillingClientFactory.paid = true
    }

    /** The [channel]'s store holds a paid, unconfirmed purchase of [productId] for the game's [orderId]. */
    fun own(channel: Long, orderId: String, productId: String) {
        // For RuStore, the owned purchase's ids and token come from the order id, and its state is
        // PAID. For example, orderId o1 gives purchase id owned-o1, invoice owned-invoice-o1 and
        // token owned-token-o1.
        when (channel) {
            // For Huawei, the owned entry is JSON text that carries the order id and an empty
            // userId.
            HUAWEI -> Iap.own(productId, JSONObject().put("orderId", orderId).put("userId", "").toString())
            MI -> f.a_2.own(orderId, productId)
            else -> RuStoreBillingClientFactory.store +=
                RuPurchase("owned-$orderId", productId, "owned-invoice-$orderId", orderId, PurchaseState.PAID, "owned-token-$orderId")
        }
    }

    /** Puts the app [packageName] on the device (e.g. the RuStore app, ru.vk.store). */
    fun install(packageName: String) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /** Buys through UnityPurchaseHelper (or [start]), playing each page, and gives Unity's answer ("Method message") once the SDK is done with the order. */
    fun buy(host: GameHost, orderId: String, productId: String, start: () -> Unit = { UnityPurchaseHelper.purchaseProduct(orderId, productId) }): String? {
        // start runs before play, so the intents it fires are already queued when play drains
        // them.
        start()
        var answer: String? = null
        play(host) {
            // The first PurchaseProduct message is taken and removed from host.messages, so a
            // later buy cannot find it again. Once answer is set, it is kept.
            answer = answer ?: host.messages.firstOrNull { it.startsWith("PurchaseProduct") }?.also { host.messages.remove(it) }
            // Both conditions must hold: Unity has answered, and ASDKManager.currentOrderId is
            // empty again. This way buy does not return while the SDK is still working on the
            // order.
            answer != null && ASDKManager.currentOrderId.isEmpty()
        }
        // Null if no PurchaseProduct message was seen.
        return answer
    }

    /** What [play] and [open] saw started: each page's class name, or its action. */
    val started: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /**
     * Runs the main looper until [done]: builds each store screen or channel page as it is started, and
     * hands each Huawei store page (started for a result) back as its result's data.
     */
    fun play(host: GameHost, done: () -> Boolean): Boolean {
        // Keeps the last HuaweiPayActivity built in this play. The Huawei sign-in and pay intents
        // have no component, and their results must go to the page that started them.
        var requester: Activity? = null
        return host.runUntil {
            while (true) {
                // Drains every activity started so far. Intents started by a page that is built
                // inside this loop are picked up in the same pass.
                val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                val name = intent.component?.className
                // An intent with no component is recorded by its action, or as an empty string if
                // it has no action either.
                started += name ?: intent.action.orEmpty()
                if (name in pages) {
                    val page = build(intent)
                    if (name!!.endsWith("HuaweiPayActivity")) requester = page
                } else if (intent.action == Iap.SIGN_IN_PAGE || intent.action == Iap.PAY_PAGE) {
                    // The intent itself is handed back, with RESULT_OK, as the data of its own
                    // result.
                    shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, intent)
                }
            }
            // the OS drops the finished pages, so that none holds the app in front in later steps
            built.filter { it.get().isFinishing }.forEach { it.close(); built.remove(it) }
            // done is checked only after the queue is drained and finished pages are closed, so it
            // sees the state this step left behind.
            done()
        }
    }

    /** Runs the main looper until the page [className] is started, and builds it alone. */
    fun open(host: GameHost, className: String): Activity? {
        var page: Activity? = null
        host.runUntil {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Intents started for other pages are taken off the queue but are neither built nor
            // recorded in started.
            if (intent?.component?.className == className) page = build(intent)
            page != null
        }
        return page
    }

    /** The pages built and not yet dropped. */
    private val built = mutableListOf<ActivityController<Activity>>()

    /**
     * setup() moves the page through create, start and resume until it is visible. The controller
     * is kept in built so that play can close the page once it finishes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { built += it }.get()
}
