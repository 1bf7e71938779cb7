/*
 * Stand-in for the internals of Xiaomi's global billing library, which the project's own
 * BillingClient calls: [l], the connection to the billing service, and [a_2], the billing service
 * itself (not rebuilt: it runs in the app's process and keeps the user's purchases in memory), with
 * the callbacks that bring the service's answers back to the client's listeners on the main thread.
 * The service answers unpaid: no purchases, the pay page ends USER_CANCELED (1), and a consume of
 * a token it does not hold ends ITEM_NOT_OWNED (8). Only a test's own call changes that:
 * [a_2.payResponseCode], [a_2.own]. The callbacks of the out-of-process service (c_2, f_2, i_2,
 * q, t) only carry their listener: the stand-in never uses that path.
 */
package f

import android.app.Activity
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener
import com.xiaomi.billingclient.api.BillingClientStateListener
import com.xiaomi.billingclient.api.BillingResult
import com.xiaomi.billingclient.api.ConsumeResponseListener
import com.xiaomi.billingclient.api.Purchase
import com.xiaomi.billingclient.api.PurchasesResponseListener
import com.xiaomi.billingclient.api.PurchasesUpdatedListener
import com.xiaomi.billingclient.api.SkuDetails
import com.xiaomi.billingclient.api.SkuDetailsResponseListener
import java.util.concurrent.CopyOnWriteArrayList

/** The client's connection to the billing service; one per process ([e_2.a]). */
class l {
    /** True: the service runs in this process (the stand-in's case), so calls go to [a_2]. */
    @JvmField var m = false
    @JvmField var c: Context? = null
    @JvmField var s: ServiceConnection? = null
    @JvmField var d_4: Remote? = null
    /** Connection state: 2 connected, 0 not. */
    @JvmField var e = 0
    @JvmField val a_5 = "BillingClient"
    /** When the last pay page was launched (ms). */
    @JvmField var b_4 = 0L
    /** The billing service's version code and the app's version. */
    @JvmField var k = 0
    @JvmField var l_2 = ""
    @JvmField var j = 0
    @JvmField val i = Handler(Looper.getMainLooper())
    private var listener: PurchasesUpdatedListener? = null

    fun a(listener: PurchasesUpdatedListener?) {
        this.listener = listener
    }

    fun a(context: Context) {
        c = context.applicationContext
    }

    /** The float view (not shown by the stand-in). */
    fun a() {}

    fun k() = false

    fun d() = e == 2

    /** Connects to the service; the listener hears of it on the main thread. */
    fun b(stateListener: BillingClientStateListener) {
        m = true
        e = 2
        i.post { stateListener.onBillingSetupFinished(a(0, "")) }
    }

    fun l() = a(-1, "billing service disconnected")

    fun a(code: Int, message: String) = BillingResult(code, message)

    /** True when [skuType] is a subscription, which the service does not support. */
    fun a(skuType: String?) = skuType == "subs" && !k()

    /** Marks the start of a service call (the service's call statistics; none kept). */
    fun a(call: Int) {}

    fun b() {}
    fun g() {}
    fun h() {}

    internal fun purchasesUpdated(code: Int, purchases: List<Purchase>?) =
        i.post { listener?.onPurchasesUpdated(a(code, "response $code"), purchases) }

    /** The out-of-process service's binder calls. */
    interface Remote {
        fun b(webHookUrl: String?)
        fun a(sku: String, obfuscatedAccountId: String?, obfuscatedProfileId: String?, callback: t)
        fun a(skuType: String, skus: List<String>, callback: q)
        fun d(purchaseToken: String, callback: i_2)
        fun b(purchaseToken: String, callback: f_2)
        fun c(skuType: String, callback: c_2)
    }

    object e_2 {
        @JvmField val a = l()
    }

    companion object {
        @JvmStatic
        fun c() = e_2.a
    }
}

/** The billing service, running in the app's process. */
object a_2 {
    /** Test hook: the pay page's answer (0 paid; 1 canceled, the default; another code an error). */
    @Volatile
    @JvmStatic
    var payResponseCode = 1

    /** The user's unconsumed purchases. */
    @JvmStatic
    val owned: MutableList<Purchase> = CopyOnWriteArrayList()
    private var count = 0

    /** Test hook, and the pay page's success: the user owns [sku], bought for the game's order [profileId]. */
    @JvmStatic
    fun own(profileId: String?, sku: String): Purchase = synchronized(this) {
        val n = ++count
        Purchase("mi-order-$n", "mi-token-$n", profileId, listOf(sku), "mi-signature-$n").also { owned += it }
    }

    /** The pay page. */
    @JvmStatic
    fun a(activity: Activity, sku: String, accountId: String?, profileId: String?, webHookUrl: String?, callback: s) {
        val code = payResponseCode
        callback.a(code, if (code == 0) listOf(own(profileId, sku)) else null)
    }

    /** Details of each asked sku, of [skuType]. */
    @JvmStatic
    fun a(context: Context, skuType: String?, skus: List<String>, callback: p) =
        callback.a(skus.map { id -> SkuDetails().apply { sku = id; type = skuType } })

    @JvmStatic
    fun c(context: Context, purchaseToken: String, callback: h_2) =
        callback.a(if (owned.removeIf { it.purchaseToken == purchaseToken }) 0 else 8)

    /** Acknowledge: the purchase stays owned until consumed. */
    @JvmStatic
    fun a(context: Context, purchaseToken: String, callback: e_2) =
        callback.a(if (owned.any { it.purchaseToken == purchaseToken }) 0 else 8)

    @JvmStatic
    fun f(context: Context, skuType: String?, callback: b_2) = callback.a(owned.toList())
}

/** The pay page's answer, to the client's PurchasesUpdatedListener. */
class s(private val billing: l, private val activity: Activity) {
    fun a(code: Int, purchases: List<Purchase>?) = billing.purchasesUpdated(code, purchases)
}

class p(private val billing: l, private val listener: SkuDetailsResponseListener) {
    fun a(details: List<SkuDetails>) = billing.i.post { listener.onSkuDetailsResponse(billing.a(0, ""), details) }
}

class h_2(private val billing: l, private val listener: ConsumeResponseListener, private val purchaseToken: String) {
    fun a(code: Int) = billing.i.post { listener.onConsumeResponse(billing.a(code, "response $code"), purchaseToken) }
}

class e_2(private val billing: l, private val listener: AcknowledgePurchaseResponseListener) {
    fun a(code: Int) = billing.i.post { listener.onAcknowledgePurchaseResponse(billing.a(code, "response $code")) }
}

class b_2(private val billing: l, private val listener: PurchasesResponseListener) {
    fun a(purchases: List<Purchase>) = billing.i.post { listener.onQueryPurchasesResponse(billing.a(0, ""), purchases) }
}

/** An answer the client posts itself: [result] and [details] to [listener]. */
class r(
    private val billing: l,
    private val listener: SkuDetailsResponseListener,
    private val result: BillingResult,
    private val details: List<SkuDetails>,
) : Runnable {
    override fun run() = listener.onSkuDetailsResponse(result, details)
}

class c_2(val billing: l, val listener: PurchasesResponseListener)
class f_2(val billing: l, val listener: AcknowledgePurchaseResponseListener)
class i_2(val billing: l, val listener: ConsumeResponseListener, val purchaseToken: String)
class q(val billing: l, val listener: SkuDetailsResponseListener)
class t(val billing: l, val activity: Activity)
