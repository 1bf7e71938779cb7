/*
 * Drives the SDK's dispatcher and client under Robolectric, against a local HTTP server that
 * serves JalnotroBackendRoute and a JalnotroStoreApp that answers the SDK's screens. setUp clears
 * the dispatcher's companion flag and points the base URL meta-data at the server, and each test
 * then calls init. waitFor pumps the main looper and the store's screens until a callback or
 * backend state arrives. The tests cover init, sign-in, products, paying, sharing and closing the
 * client, confirming, token refresh, acknowledgements queued across a database upgrade, the
 * dialogs, and recreated screens.
 */
package ru.jalnotro.sdk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renrinex.android.asdk.core.R
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import ru.jalnotro.auth.ipc.entity.AuthData
import ru.jalnotro.pay.ipc.entity.SdkOrder
import ru.jalnotro.sdk.api.SdkApiClient
import ru.jalnotro.sdk.api.SdkApiClientCallback
import ru.jalnotro.sdk.api.SdkApiClientDispatcher
import ru.jalnotro.sdk.exception.ApiException
import ru.jalnotro.sdk.exception.AuthorizationNotReceivedException
import ru.jalnotro.sdk.exception.PurchaseNotExecutedException
import ru.jalnotro.sdk.exception.SdkNotInitializedException
import ru.jalnotro.sdk.exception.UsingClosedObjectException
import ru.jalnotro.sdk.exception.VersionNotFoundException
import ru.jalnotro.sdk.exception.WrongTokenException
import ru.jalnotro.sdk.extension.getMarketProducts
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.PaymentStatusType
import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.SdkApiOptions
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.permission.MiuiPermissionsProvider
import ru.jalnotro.sdk.presentation.AuthorizationActivity
import ru.jalnotro.sdk.presentation.ErrorDialogActivity
import ru.jalnotro.sdk.presentation.PayActivity
import ru.jalnotro.sdk.presentation.entity.NoAppInstalledDialogType
import ru.jalnotro.sdk.presentation.permission.PermissionDialogActivity
import ru.jalnotro.sdk.utlis.putOrder
import standin.JalnotroBackendRoute
import standin.JalnotroStoreApp

/** The jalnotro SDK as the channel drives it, against the store app and billing backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JalnotroSdkTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own backend, server and
     * store, and tearDown stops the server.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val backend = JalnotroBackendRoute()
    /**
     * Port 0 lets the system pick a free port, which setUp reads back into the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/", backend)
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val store = JalnotroStoreApp(app, backend)

    /**
     * This edits the package info that Robolectric's package manager holds for the app itself, so
     * later reads of the app's meta-data see the changes.
     */
    private fun metaData() =
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

    @Before
    fun setUp() {
        // The SDK keeps its state in a companion, which lives as long as the test class loader.
        Class.forName("ru.jalnotro.sdk.api.SdkApiClientDispatcher\$Companion").getDeclaredField("isInitialized")
            .apply { isAccessible = true }.setBoolean(null, false)
        metaData().putString("ru.jalnotro.sdk.BASE_URL", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() = server.stop(0)

    private fun init() =
        SdkApiClientDispatcher.init(app, SdkApiOptions.Builder("app-1").setAnalyticsEnable(false).build())

    /** Runs the main looper and the store app's screens until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // The wait lasts ten seconds in all; after that, check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() runs the work already posted to the main looper, the store then answers any
            // screens that were started, and the sleep gives the server threads time.
            shadowOf(Looper.getMainLooper()).idle()
            store.answerScreens()
            Thread.sleep(10)
        }
    }

    /**
     * waitFor returns as soon as error or success sets result. connectInProgress is ignored, so
     * polling goes on through it.
     */
    private fun requestClient(loginIfAbsent: Boolean = true): SdkRequestResult<SdkApiClient> {
        var result: SdkRequestResult<SdkApiClient>? = null
        SdkApiClientDispatcher.get().requestClient(loginIfAbsent, object : SdkApiClientCallback {
            override fun connectInProgress() {}
            override fun error(throwable: Throwable) { result = SdkRequestResult.Error(throwable) }
            override fun success(client: SdkApiClient) { result = SdkRequestResult.Success(client) }
        })
        waitFor { result != null }
        return result!!
    }

    private fun signedInClient(): SdkApiClient {
        store.user = store.signedIn("79990000002")
        return (requestClient() as SdkRequestResult.Success).value
    }

    /**
     * runBlocking waits on the calling thread for the suspending product lookup.
     */
    private fun SdkApiClient.products(vararg ids: String) =
        runBlocking { getMarketProducts(MarketProductsFilter(ids.toList())) }

    @Test
    fun initNeedsTheVersionCodeAndRecordsSdkInit() {
        // Without the version code meta-data, init throws, and get() still throws afterwards, so a
        // failed init leaves the dispatcher unset.
        metaData().remove("ru.jalnotro.sdk.VERSION_CODE")
        assertThrows(VersionNotFoundException::class.java) { init() }
        assertThrows(SdkNotInitializedException::class.java) { SdkApiClientDispatcher.get() }

        metaData().putInt("ru.jalnotro.sdk.VERSION_CODE", 80001)
        // A device has an ANDROID_ID, which Robolectric leaves unset; the event carries it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        init()
        assertEquals(80001, SdkApiClientDispatcher.getSdkVersionCode())
        waitFor { backend.events.any { "sdk_init" in it && "android-1" in it } }
    }

    @Test
    fun signInGivesTheStoreUserOrAnError() {
        init()
        // Nobody signed in to the store, and no login asked for.
        assertTrue((requestClient(loginIfAbsent = false) as SdkRequestResult.Error).error is AuthorizationNotReceivedException)
        // A store that refuses the sign-in also ends in AuthorizationNotReceivedException, even
        // though login is allowed.
        store.signInRefused = true
        assertTrue((requestClient() as SdkRequestResult.Error).error is AuthorizationNotReceivedException)

        store.signInRefused = false
        val client = (requestClient() as SdkRequestResult.Success).value
        var userId: SdkRequestResult<String>? = null
        client.getUserId { userId = it }
        waitFor { userId != null }
        // No user was set on the store, so this id comes from the store's own sign-in, not from
        // signedInClient.
        assertEquals(SdkRequestResult.Success("79990000001"), userId)
    }

    @Test
    fun productsComeFromTheBackend() {
        init()
        val client = signedInClient()
        val products = client.products("p2")
        assertEquals(listOf("guid-p2"), products.map { it.guid })
        // assertEquals uses BigDecimal.equals, so the scale must match as well as the value.
        assertEquals(BigDecimal("199"), products[0].cost.valueExact)
        assertTrue(client.products("p404").isEmpty())
    }

    @Test
    fun payIsCanceledUnlessTheStoreIsSetPaid() {
        init()
        val results = CopyOnWriteArrayList<NewPurchaseResult>()
        SdkApiClientDispatcher.get().registerNewPurchasesListener { results += it }
        val client = signedInClient()
        val product = client.products("p1").single()
        val errors = CopyOnWriteArrayList<Throwable>()

        client.startBuyingProductActivityForResult(product, PurchaseUserParams("order-a", "{}")) { errors += it }
        waitFor { errors.isNotEmpty() }
        // An unpaid store screen ends the flow with one PurchaseNotExecutedException whose status
        // is CANCELLED, and the backend creates no order.
        assertEquals(PaymentStatusType.CANCELLED, (errors.single() as PurchaseNotExecutedException).status)
        assertTrue(backend.orders.isEmpty())

        store.paid = true
        client.startBuyingProductActivityForResult(product, PurchaseUserParams("order-b", "{}")) { errors += it }
        // The paid order reaches the listener through the purchase check.
        waitFor { results.any { it is NewPurchaseResult.Success } }
        // distinct() merges equal results that were reported more than once, and single() then
        // requires that only one purchase was reported.
        val bought = results.filterIsInstance<NewPurchaseResult.Success>().distinct().single()
        assertEquals("order-b", bought.purchaseUserParams?.obfuscatedAccountId)
        assertEquals(backend.orders.single().id, bought.orderId)
        assertEquals("guid-p1", bought.productGuid)
        assertEquals(1, errors.size)
    }

    @Test
    fun laterRequestsShareTheClientAndAClosedOneStartsNoPayment() {
        init()
        val client = signedInClient()
        // The channel's pay, confirm and recovery ask at once; none may close another's client.
        assertTrue(client === (requestClient() as SdkRequestResult.Success).value)
        val product = client.products("p1").single()
        client.close()
        val errors = CopyOnWriteArrayList<Throwable>()
        client.startBuyingProductActivityForResult(product, PurchaseUserParams("order-f", "{}")) { errors += it }
        // The test runs a fixed number of rounds instead of waitFor, so any later error would
        // still arrive and make single() fail.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); store.answerScreens(); Thread.sleep(10) }
        assertTrue(errors.single() is UsingClosedObjectException)
    }

    @Test
    fun confirmAcknowledgesThePurchase() {
        init()
        val client = signedInClient()
        backend.addPurchase("p1", "order-c", null)
        val active = client.getActivePurchasesSync().single()
        val errors = CopyOnWriteArrayList<Throwable>()

        // confirmPurchase gives true and the backend marks the order confirmed, after which the
        // purchase leaves the active list.
        assertTrue(runBlocking { client.confirmPurchase(active) { errors += it } })
        assertTrue(backend.orders.single().confirmed)
        assertTrue(client.getActivePurchasesSync().isEmpty())

        // This is the same purchase with an order id the backend does not know. confirmPurchase
        // gives false, and the error callback receives the 404 exactly once.
        val unknown = active.copy(order = active.order.copy(id = "order-x"))
        assertFalse(runBlocking { client.confirmPurchase(unknown) { errors += it } })
        assertEquals(404, (errors.single() as HttpException).code())
    }

    @Test
    fun anExpiredTokenIsRefreshedOnce() {
        init()
        val client = signedInClient()
        // Once the current token is listed as expired, the product call needs a refreshed token
        // before it succeeds.
        backend.expiredTokens += store.user!!.token!!
        assertEquals(1, client.products("p1").size)
        assertEquals(1, store.authRequests.count { it })

        // The store has signed out: the refresh gives no token, and the 401 reaches the caller.
        backend.expiredTokens += store.user!!.token!!
        store.user = null
        assertThrows(ApiException::class.java) { client.products("p1") }

        // A malformed token, fetched and then stored, gives the user id callback an error.
        store.user = AuthData("79990000003", "st.A.1", null)
        val ids = CopyOnWriteArrayList<SdkRequestResult<String>>()
        client.getUserId { ids += it }
        waitFor { ids.size == 1 }
        client.getUserId { ids += it }
        waitFor { ids.size == 2 }
        // Only the second answer, which is read from the stored token, is checked.
        assertTrue((ids[1] as SdkRequestResult.Error).error is WrongTokenException)
    }

    @Test
    fun pendingAcknowledgementsOutliveTheUpgradeFromVersion3AndAreSent() {
        // A version 3 database holding a token whose acknowledgement was not sent yet.
        val order = backend.addPurchase("p1", "order-d", null)
        // The SDK's database file is created by hand with the one table and user_version 3. use
        // closes it before init, so the SDK's database finds version 3 and must upgrade it.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database_jalnotro_sdk").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE AcknowledgedPurchase (token TEXT NOT NULL, PRIMARY KEY(token))")
            it.execSQL("INSERT INTO AcknowledgedPurchase VALUES (?)", arrayOf(order.purchaseToken))
            it.version = 3
        }
        init()
        val client = signedInClient()
        // Signing in starts the purchase check, which sends what is stored.
        waitFor { order.confirmed }

        // The dispatcher's acknowledgement is stored in the table that version 4 added, then sent.
        val second = backend.addPurchase("p2", "order-e", null)
        SdkApiClientDispatcher.get().acknowledgePurchase(NewPurchaseResult.from(client.getActivePurchasesSync().single()))
        waitFor { second.confirmed }

        // Signed out, an acknowledgement stays queued; the next check sends it and does not report
        // its purchase as new.
        val third = backend.addPurchase("p1", "order-g", null)
        val active = client.getActivePurchasesSync().single()
        // With the token expired and the store signed out, the acknowledgement below cannot be
        // sent and has to stay queued.
        backend.expiredTokens += store.user!!.token!!
        store.user = null
        SdkApiClientDispatcher.get().acknowledgePurchase(NewPurchaseResult.from(active))
        // This polls until the store's latest authRequests entry is true, so the failed attempt
        // has run before the listener is added and the user signs back in.
        waitFor { store.authRequests.last() }
        val results = CopyOnWriteArrayList<NewPurchaseResult>()
        // The listener is added after queuing and before sign-in, so any report of the third
        // purchase as new would land here.
        SdkApiClientDispatcher.get().registerNewPurchasesListener { results += it }
        signedInClient()
        waitFor { third.confirmed }
        assertTrue(results.isEmpty())
    }

    @Test
    fun theErrorAndPermissionDialogsShow() {
        init()
        // The dialog type travels as a Serializable extra.
        val parcel = Parcel.obtain()
        parcel.writeParcelable(ErrorDialogActivity.getIntent(app, NoAppInstalledDialogType()), 0)
        parcel.setDataPosition(0)
        val intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!
        Robolectric.buildActivity(ErrorDialogActivity::class.java, intent).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.text_app_not_installed), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The positive button starts an activity with the store URL as its data. idle lets the
        // click's work run first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://app-store.example/", shadowOf(app).nextStartedActivity.dataString)

        val permission = Robolectric.buildActivity(PermissionDialogActivity::class.java).setup().get()
        permission.findViewById<View>(R.id.bNotAgree)!!.performClick()
        assertTrue(permission.isFinishing)

        // Where several candidates resolve, one permission editor opens.
        val editor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        // The editor activity is registered with a filter for its action, so requestPermissions
        // finds it to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(editor)
        shadowOf(app.packageManager).addIntentFilterForActivity(editor, IntentFilter("miui.intent.action.APP_PERM_EDITOR"))
        assertTrue(MiuiPermissionsProvider(app).requestPermissions())
        // nextStartedActivity removes what it returns, so the null on the second read shows
        // exactly one activity was started.
        assertEquals(editor, shadowOf(app).nextStartedActivity.component)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aScreenRecreatedWhileTheStoreScreenIsOpenDoesNotOpenItAgain() {
        init()
        val pay = Intent().apply { putOrder(SdkOrder("app-1", "sdk-order-1", "guid-p1", 0, 80001, null, null)) }
        for (screen in listOf(Robolectric.buildActivity(PayActivity::class.java, pay), Robolectric.buildActivity(AuthorizationActivity::class.java, Intent().putExtra("app_id", "app-1")))) {
            val recreated = screen.setup().recreate().get()
            // nextStartedActivityForResult also removes what it returns. One start across the
            // first creation and the recreation shows the recreated screen did not open the store
            // screen again.
            assertTrue(shadowOf(recreated).nextStartedActivityForResult != null)
            assertNull(shadowOf(recreated).nextStartedActivityForResult)
        }
    }
}
