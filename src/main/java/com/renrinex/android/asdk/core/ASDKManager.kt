/*
 * Holds the state every SDK step reads: the Application, init config, user id, device info,
 * channels and the order in progress. init records the app and config, then sets up logging,
 * diagnosis, lifecycle tracking, the purchase database and the init host. It then starts
 * initInternal, whose IO job other calls wait on through runAfterInit. A purchase runs from
 * purchaseProduct through channel choice, order creation and the channel's pay page to
 * submitPurchase, which verifies with the server and then confirms with the channel.
 * isStartingPay, payStarted and hostResumed are set jointly by the purchase steps and the pause
 * and resume hooks.
 */
package com.renrinex.android.asdk.core

import Logs.Logger2
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import androidx.room.Room
import channel.PackChannelApk
import app.api.remote.SdkApi
import app.asdk.AppIdentity
import app.asdk.ChannelHolder
import app.asdk.FetchMode
import app.asdk.JsonMapUtil
import app.asdk.NetworkUtil
import app.asdk.ProductHolder
import app.asdk.SdkInfo
import app.config.RainbowConfigUtils
import app.config.ReportConfigStore
import app.executor.HandlerHolder
import app.purchase.report.PurchaseReporter
import app.purchase.retry.DiagnoseLogAdapter
import com.tencent.tddiag.TDDiag
import com.tencent.tddiag.TDDiagConfig
import app.purchase.retry.notifyNoPaymentChannel
import app.purchase.retry.notifyPaymentCanceled
import app.purchase.retry.notifyProductsFailed
import app.purchase.retry.loadProducts
import app.purchase.retry.RetryPurchaseTask
import app.purchase.retry.purchaseProduct as purchaseProductCoroutine
import app.purchase.retry.confirmAllPurchases as confirmAllPurchasesCoroutine
import app.purchase.retry.sdkInit
import app.text.ChannelInitParams
import app.text.PayChannel
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.AnotherPurchaseProcessingException
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.base.OrderCreateFailedException
import com.renrinex.android.asdk.base.OrderNotFoundException
import com.renrinex.android.asdk.base.PayChannelCreateFailed
import com.renrinex.android.asdk.base.PayChannelsNotFoundException
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.ProductNotFoundException
import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.activity.RustoreNotInstallAlertDialogActivity
import com.renrinex.android.asdk.core.database.SDKDatabase
import com.renrinex.android.asdk.core.database.model.PurchaseStatus
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.login.LoginActivity
import com.renrinex.android.asdk.core.login.LoginListenerProxy
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager
import com.renrinex.android.asdk.core.net.entity.CreateOrderReq
import com.renrinex.android.asdk.core.net.entity.DeviceInfo
import com.renrinex.android.asdk.core.net.entity.GetPayListReq
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.OrderInfo
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo
import com.renrinex.android.asdk.core.net.entity.Product
import com.renrinex.android.asdk.core.net.entity.QueryOrderReq
import com.renrinex.android.asdk.core.net.entity.VerifyReq
import host.HostRegistry
import java.io.InterruptedIOException
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import pay.database.PurchaseStore

/**
 * The SDK's facade: init, user id, products, purchases, login, and the pipeline steps that the
 * helper files call back into.
 */
object ASDKManager : ASDKPublic {

    /** Meta-data in the game's manifest: the host that init_asdk goes to. */
    const val META_INIT_HOST = "com.renrinex.android.asdk.INIT_HOST"

    /** Meta-data in the game's manifest: the diagnosis service's environment and key. */
    const val META_DIAG_ENV = "com.renrinex.android.asdk.DIAG_ENV"
    const val META_DIAG_APP_KEY = "com.renrinex.android.asdk.DIAG_APP_KEY"

    /**
     * Set first thing in init; reading it earlier throws, and AppHolder and BeaconHttpAdapter both
     * read it.
     */
    lateinit var app: Application
    /**
     * Sent with create order and query order requests; "" until init.
     */
    var appId: String = ""
    var initConfig: SDKInitConfig? = null
    val logger: Logger2 = LoggerFactory.getLogger("ASDKManagerLog")

    /**
     * Volatile because IO coroutines write it and other threads read it; init resets it to false
     * before each new init.
     */
    @Volatile
    var initContextSucceeded = false
    /**
     * The last pay list error; afterInitContextSuccess clears it.
     */
    var lastInitError: Throwable? = null
    /**
     * The running or last init; initInternal and runAfterInit join it, so callers wait instead of
     * starting a second init.
     */
    var initJob: Job? = null
    /**
     * Copied into each pay list request at the moment of the call.
     */
    val candidatePackages: MutableList<String> = mutableListOf()
    var signKey: String = ""
    private var userId: String = ""
    /**
     * EMPTY until refreshDeviceInfo runs; sent in pay list, create order and query order requests.
     */
    private var deviceInfo: DeviceInfo = DeviceInfo.EMPTY

    /**
     * Built on first use, not when the object is created.
     */
    val service: SdkApi by lazy { ApiClientFactory() }
    val channelManager: ChannelHolder = ChannelHolderFactory()
    val productionHolder: ProductHolder = ProductHolderFactory()

    /** The order being bought; "" when none. */
    var currentOrderId: String = ""

    /** True from a purchase's start until the pay page has covered the SDK's host activity. */
    var isStartingPay = false
    /**
     * Set just before channel.pay runs; from then on, a host pause clears isStartingPay.
     */
    private var payStarted = false
    /**
     * Whether the host activity is in front, kept by the pause and resume hooks.
     */
    private var hostResumed = false
    /**
     * Weak, so keeping the purchase's activity for deep links does not keep it alive after it
     * finishes.
     */
    private var payActivity: WeakReference<Activity>? = null

    /** Recovery queries: tries, and the waits between them (ms). */
    var queryMaxTimes = 5
    var queryIntervals = intArrayOf(1000, 3000, 5000)

    val mainHandler: Handler
        get() = HandlerHolder.mainHandler

    /**
     * Order matters: app must be set before the logger, the manifest meta-data and the database
     * use it. The init host must be in mainHosts before initInternal starts the requests.
     */
    @JvmStatic
    fun init(activity: Activity, config: SDKInitConfig) {
        app = activity.application
        appId = config.appId
        initConfig = config
        LoggerFactory.initLogFactory(app)
        LoggerFactory.setLoggedCallBack(config.logCallback)
        PackChannelApk.init()
        // metaData is null when the manifest has none; the diagnosis key then falls back to "" and
        // no environment is set.
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        TDDiag.initialize(
            app,
            TDDiagConfig.Builder()
                .setAppId(config.appId)
                .setAppKey(meta?.getString(META_DIAG_APP_KEY) ?: "")
                .setLoggerAdapter(DiagnoseLogAdapter())
                .apply { meta?.getString(META_DIAG_ENV)?.let { setEnvironment(it) } }
                .build()
        )
        ASDKAppLifecycleManager.register(app)
        // A second init reuses the database built by the first.
        if (PurchaseStore.database == null) {
            PurchaseStore.database = Room.databaseBuilder(app, SDKDatabase::class.java, "asdk_purchase.db").build()
        }
        val initHost = meta?.getString(META_INIT_HOST)
        // When the meta-data is present it replaces every main host; otherwise the hosts stay as
        // they are.
        if (initHost != null) {
            HostRegistry.mainHosts.clear()
            HostRegistry.mainHosts.add(initHost)
        }
        // Reset so nothing waiting in runAfterInit reads the previous init's success.
        initContextSucceeded = false
        // The result is only logged; callers that need it go through runAfterInit.
        initInternal { logger.info("init result: $it") }
    }

    @JvmStatic
    fun getUserid(): String = userId

    @JvmStatic
    fun setUserid(userId: String) {
        this.userId = userId
    }

    @JvmStatic
    fun getProducts(ids: List<String>, listener: ValueGetListener<List<Product>>) {
        // Returns at once; the listener is answered from an IO coroutine.
        CoroutineScope(Dispatchers.IO).launch { getProductsWhenReady(ids, listener) }
    }

    /** All of the app's products: an empty id list asks the server for every product. */
    @JvmStatic
    fun getProducts(listener: ValueGetListener<List<Product>>) = getProducts(emptyList(), listener)

    @JvmStatic
    fun purchaseProduct(activity: Activity, orderId: String, productId: String, listener: PublicPurchaseListener) {
        // One purchase at a time: a non-empty currentOrderId fails the new call with
        // AnotherPurchaseProcessingException before any state changes.
        if (currentOrderId.isNotEmpty()) {
            listener.onFailed(AnotherPurchaseProcessingException())
            return
        }
        // Purchase state is set before the coroutine starts, so the pause and resume hooks already
        // see it while the pay steps run.
        currentOrderId = orderId
        isStartingPay = true
        payStarted = false
        payActivity = WeakReference(activity)
        // The channel id is taken now, before the user may pick another channel.
        val wrapped = PurchaseProductListener(listener, productId, activity, channelManager.getSelectedChannelId())
        DialogActivity.launch(activity, null)
        CoroutineScope(Dispatchers.IO).launch {
            purchaseProductCoroutine(wrapped, orderId, productId, userId, activity, null)
        }
    }

    @JvmStatic
    fun login(activity: Activity, listener: LoginListener) {
        // A fresh id goes both into LoginActivity's static field and into the intent extra.
        val loginId = UUID.randomUUID().toString()
        LoginActivity.loginId = loginId
        LoginActivity.loginListener = LoginListenerProxy(listener)
        activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("login_id", loginId))
    }

    /** Starts init; a call while an init runs waits for that one. */
    fun initInternal(callback: (Boolean) -> Unit) {
        // A call during an active init does not start another: it joins that job on IO and reports
        // the flag the job left.
        val running = initJob
        if (running != null && running.isActive) {
            CoroutineScope(Dispatchers.IO).launch {
                running.join()
                callback(initContextSucceeded)
            }
            return
        }
        // Without a config, which means init never ran, the callback gets false at once.
        val config = initConfig ?: return callback(false)
        // sdkInit's result sets initContextSucceeded before the caller's callback sees it.
        initJob = CoroutineScope(Dispatchers.IO).launch {
            sdkInit({ success ->
                initContextSucceeded = success
                callback(success)
            }, config)
        }
    }

    suspend fun runAfterInit(block: suspend () -> Unit) {
        // Returns at once when no init was started or it has finished; after a failed init, block
        // is skipped with no signal.
        initJob?.join()
        if (initContextSucceeded) {
            block()
        }
    }

    fun refreshDeviceInfo() {
        // A failed lookup or a null versionName gives "".
        val versionName = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        deviceInfo = DeviceInfo(
            SdkInfo.getOsBrand(), versionName, NetworkUtil.getMacAddress(), SdkInfo.userAgent ?: "",
            "", "", "", "", AppIdentity.getAndroidId(app) ?: "", ""
        )
    }

    /** Fetches the pay list and creates each channel by its class name. */
    suspend fun fetchAndCreatePayChannel(config: SDKInitConfig, callback: (Boolean) -> Unit) {
        // The request time is in whole seconds: 12345 ms since the epoch becomes 12.
        val rsp = try {
            service.getPayList(
                GetPayListReq(config.appId, System.currentTimeMillis() / 1000, userId, "", deviceInfo, candidatePackages.toList())
            )
        } catch (e: Throwable) {
            // On failure the existing channels are kept, the error goes to lastInitError, and init
            // reports false.
            logger.error("get pay list error.", e)
            PurchaseReporter.reportPayChannelList(null, e)
            lastInitError = e
            callback(false)
            return
        }
        PurchaseReporter.reportPayChannelList(rsp, null)
        // Both collections are cleared before rebuilding, so a refetch keeps no channel the server
        // dropped.
        channelManager.channelList.clear()
        channelManager.channelsById.clear()
        for (info in rsp.channels.orEmpty()) {
            try {
                // The class needs a no-arg constructor and must implement PayChannel; any failure
                // skips only this channel, reported as PayChannelCreateFailed.
                val channel = Class.forName(info.className).getDeclaredConstructor().newInstance() as PayChannel
                channel.init(info.id, app, ChannelInitParams(true, info.initParams ?: emptyMap()))
                // Added only after the channel's init succeeds, so channelList and channelsById
                // hold the same channels.
                channelManager.channelList.add(info)
                channelManager.channelsById[info.id] = channel
                PurchaseReporter.reportChannelInit(info.className, info.id.toString(), null)
            } catch (e: Throwable) {
                logger.error("create pay channel ${info.className} failed.", e)
                PurchaseReporter.reportChannelInit(info.className, info.id.toString(), PayChannelCreateFailed(info.id).initCause(e))
            }
        }
        if (channelManager.channelList.isNotEmpty()) {
            ChannelHolder.setFirstChannel(channelManager, channelManager.channelList)
        }
        // true even when no channel could be created.
        callback(true)
    }

    /** After a successful init: resubmit unverified purchases, confirm the others, check recovery. */
    fun afterInitContextSuccess(config: SDKInitConfig) {
        // Sets the flag and clears the last error before the background work starts.
        initContextSucceeded = true
        lastInitError = null
        logger.info("init context success for ${config.appId}.")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Resubmission errors are caught so the retry task and recovery checks still run;
                // an error in those later steps ends the coroutine.
                resubmitNeedVerifyPurchases()
            } catch (e: Throwable) {
                logError("resubmit purchases failed.", e)
            }
            RetryPurchaseTask().run()
            channelManager.channelsById.values.forEach { it.checkPurchasesNeedRecover() }
        }
    }

    fun initRemoteConfig() {
        RainbowConfigUtils.initWithCallback()
        ReportConfigStore().registerListeners(app)
    }

    /**
     * A string snapshot of the current state; is_debug reads false when init has not run.
     */
    fun getNowConfigs(): Map<String, String> = mapOf(
        "app_id" to appId,
        "user_id" to userId,
        "is_debug" to (initConfig?.isDebug ?: false).toString(),
        "init_succeeded" to initContextSucceeded.toString(),
        "main_hosts" to HostRegistry.mainHosts.toString(),
        "biz_hosts" to HostRegistry.bizHosts.toString(),
        "report_hosts" to HostRegistry.reportHosts.toString(),
        "channels" to channelManager.channels.map { it.className }.toString(),
    )

    suspend fun getProductsAfterInitSuccess(ids: List<String>, listener: ValueGetListener<List<Product>>) {
        val channel = channelManager.selectedChannel
        // With no selected channel, the listener gets notifyNoPaymentChannel and no request is
        // sent.
        if (channel == null) {
            notifyNoPaymentChannel(listener)
            return
        }
        val rsp = try {
            service.getProduct(GetProductReq(ids, channel.id)).also {
                // A non-zero retcode is thrown into the same catch, so server errors and network
                // errors take one path: reported, then notifyProductsFailed.
                if (it.retcode != 0) throw ASDKNetworkException.fromRetcode("get_product", it.retcode, it.errmsg)
            }
        } catch (e: Throwable) {
            PurchaseReporter.reportGetProducts(ids, null, e)
            listener.notifyProductsFailed(e)
            return
        }
        PurchaseReporter.reportGetProducts(ids, rsp, null)
        loadProducts(rsp, listener)
    }

    /**
     * Product lookup, channel choice, order creation, payment, storage and verification, in that
     * order, each needing the one before; most failures stop here with the listener told.
     */
    suspend fun purchaseProductAfterInitSuccess(
        listener: PublicPurchaseListener,
        orderId: String,
        productId: String,
        userId: String,
        context: Context,
        extInfo: String?
    ) {
        val channels = channelManager.channels.toList()
        // Having no channel at all fails before any request.
        if (channels.isEmpty()) {
            notifyNoChannel(listener)
            return
        }
        val product = try {
            // Looked up for the selected channel, or for the first channel when none is selected;
            // a null result fails with ProductNotFoundException.
            productionHolder.fetchProduct(productId, (channelManager.selectedChannel ?: channels.first()).id)
        } catch (e: Throwable) {
            notifyFailure(listener, e)
            return
        } ?: return notifyFailure(listener, ProductNotFoundException(productId))

        // One channel needs no choice; with several, the coroutine waits until
        // ChannelSelectActivity hands back an index through IntResumeCallback.
        val index = if (channels.size == 1) 0 else suspendCancellableCoroutine { cont ->
            ChannelSelectActivity.finished = false
            ChannelSelectActivity.onSelectResult = PayClickCallback(IntResumeCallback(cont))
            val intent = Intent(context, ChannelSelectActivity::class.java)
                .putExtra("key_product", JsonMapUtil.json.encodeToString(product))
                .putExtra("key_channels", JsonMapUtil.json.encodeToString(channels))
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
        // A negative index means the user closed the choice; it ends as a cancelled payment.
        if (index < 0) {
            notifyPaymentCanceled(listener, orderId)
            return
        }
        channelManager.selectChannel(index)
        val channelInfo = channelManager.selectedChannel!!
        // A channel the server listed but with no created object fails with
        // PayChannelsNotFoundException.
        val channel = channelManager.getChannelById(channelInfo.id)
            ?: return notifyFailure(listener, PayChannelsNotFoundException(channelInfo.id))

        val rsp = try {
            service.createOrder(
                CreateOrderReq(
                    appId, System.currentTimeMillis() / 1000, userId, "", orderId, product.price, product.id,
                    product.name, product.desc, deviceInfo, channelInfo.id, extInfo ?: "", ""
                )
            ).also {
                // A non-zero retcode counts as a failure; every failure reaches the listener as
                // OrderCreateFailedException wrapping the cause.
                if (it.retcode != 0) throw ASDKNetworkException.fromRetcode("create_order", it.retcode, it.errmsg)
            }
        } catch (e: Throwable) {
            PurchaseReporter.reportCreateOrderResult(orderId, productId, channelInfo.id.toString(), e)
            notifyFailure(listener, OrderCreateFailedException(orderId, e))
            return
        }
        PurchaseReporter.reportCreateOrderResult(orderId, productId, channelInfo.id.toString(), null)
        // The server's order id and price win when present; otherwise the local order id and the
        // product price are used.
        val payment = Payment(
            channelInfo.id, rsp.orderId ?: orderId, productId, product.id, userId,
            rsp.price ?: product.price, rsp.payUrl, extInfo
        )
        // channel.pay runs on Main and the coroutine waits until PurchaseCallback resumes it; a
        // null purchase stops here with nothing stored.
        val purchase = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Purchase?> { cont ->
                payStarted = true
                // a host already covered (by the channel choice) stays covered by the pay page
                if (!hostResumed) isStartingPay = false
                channel.pay(context, payment, PurchaseCallback(channelInfo.id, orderId, productId, cont, listener))
            }
        } ?: return
        // Stored as NeedSubmitVerify before the verify request, so the purchase stays on record if
        // verification does not complete.
        PurchaseStore.savePurchase(purchase, PurchaseStatus.NeedSubmitVerify)
        submitPurchase(purchase = purchase, source = FetchMode.Normal, listener = listener, isRetryOutflowVerify = false)
    }

    /** Sends a paid purchase to the server for verification, then confirms it with its channel. */
    suspend fun submitPurchase(
        purchase: Purchase,
        source: FetchMode,
        listener: PublicPurchaseListener,
        isRetryOutflowVerify: Boolean,
    ) {
        // Verifies with the server, then marks the purchase completed, tells the listener and
        // confirms with the channel, in that order.
        val channelId = purchase.channelId.toString()
        val rsp = try {
            service.verify(
                VerifyReq(purchase.orderId, purchase.channelOrderId, purchase.token, purchase.channelExtraData ?: "")
            )
        } catch (e: Throwable) {
            PurchaseReporter.reportVerifyStart(purchase.orderId, purchase.productId, source, channelId, purchase.channelOrderId, e)
            logError("${source.name} submit purchase ${purchase.orderId} failed", e)
            // Send failures route by case. A retry run hands the error to its own listener. A
            // timeout (InterruptedIOException) reports a timeout with no retry. Anything else
            // reports a submit failure and posts a retry task 60 s later on the main handler.
            when {
                isRetryOutflowVerify -> listener.onFailed(e)
                e is InterruptedIOException -> notifyOrderHandleTimeout(listener, purchase.orderId)
                else -> {
                    notifyOrderVerifySubmitFailed(listener, purchase.orderId)
                    mainHandler.postDelayed(VerifyOutflowRetryTask(purchase), 60_000L)
                }
            }
            return
        }
        PurchaseReporter.reportVerifyStart(purchase.orderId, purchase.productId, source, channelId, purchase.channelOrderId, null)
        // A reply with a non-zero retcode is a verify failure: it is not retried here and not
        // marked completed.
        if (rsp.retcode != 0) {
            val e = ASDKNetworkException.fromRetcode("verify", rsp.retcode, rsp.errmsg ?: "")
            PurchaseReporter.reportVerifyResult(purchase.orderId, purchase.productId, source, channelId, null, e)
            notifyOrderVerifyFailed(listener, purchase.orderId)
            return
        }
        // Completion is stored before the listener hears of success, and confirmation runs only
        // after that.
        PurchaseStore.markCompleted(purchase)
        PurchaseReporter.reportVerifyResult(purchase.orderId, purchase.productId, source, channelId, rsp.retcode, null)
        notifySucceeded(listener, purchase)
        confirmPurchase(purchase, source)
    }

    suspend fun confirmPurchase(purchase: Purchase, source: FetchMode) {
        // Without the channel object, the purchase is reported and left unconfirmed.
        val channel = channelManager.getChannelById(purchase.channelId)
        if (channel == null) {
            PurchaseReporter.reportStartConfirmPurchase(
                purchase.orderId, purchase.channelId.toString(), PayChannelsNotFoundException(purchase.channelId)
            )
            return
        }
        PurchaseReporter.reportStartConfirmPurchase(purchase.orderId, purchase.channelId.toString(), null)
        // Waits until SdkConfirmListener resumes the continuation.
        suspendCancellableCoroutine<Unit> { cont ->
            channel.confirmPurchase(purchase, SdkConfirmListener(purchase, source, cont))
        }
    }

    suspend fun confirmAllPurchases(source: FetchMode) = confirmAllPurchasesCoroutine(source)

    suspend fun resubmitNeedVerifyPurchases() = com.renrinex.android.asdk.core.resubmitNeedVerifyPurchases()

    /** Called from channel SDK callbacks, so it starts its own coroutine (returned, for a caller that waits). */
    @JvmStatic
    fun tryRecoverPurchases(channel: PayChannel, purchases: List<Purchase>): Job =
        CoroutineScope(Dispatchers.IO).launch {
            try {
                tryRecoverPurchases(purchases.map { it.orderId }, purchases, channel)
            } catch (e: Throwable) {
                logError("recover purchases failed.", e)
            }
        }

    suspend fun batchQueryOrderInfo(orderIds: List<String>): Map<String?, OrderInfo> {
        // Queries many orders in one request; a non-zero retcode throws.
        val rsp = service.queryOrder(
            QueryOrderReq(orderIds, appId, "", System.currentTimeMillis() / 1000, deviceInfo)
        )
        if (rsp.retcode != 0) {
            throw ASDKNetworkException.fromRetcode("query_order", rsp.retcode, rsp.errmsg)
        }
        // Keyed by order id; when two entries share an id, the last one wins.
        return rsp.info.associateBy { it.orderId }
    }

    /**
     * An id missing from the reply throws OrderNotFoundException.
     */
    suspend fun queryOrderInfo(orderId: String): OrderInfo =
        batchQueryOrderInfo(listOf(orderId))[orderId] ?: throw OrderNotFoundException(orderId)

    fun getChannelInfoById(id: Long): PayChannelInfo? = channelManager.channels.firstOrNull { it.id == id }

    /** Takes the user and product from the server's order where the channel's purchase lacks them. */
    fun fillPurchaseByOrderInfo(purchase: Purchase, orderInfo: OrderInfo, channelId: Long): Purchase = Purchase(
        purchase.orderId,
        orderInfo.productId.ifEmpty { purchase.productId },
        orderInfo.userId.ifEmpty { purchase.userId },
        purchase.price,
        purchase.token,
        channelId,
        purchase.channelOrderId,
        purchase.status,
        purchase.confirmStatus,
        purchase.channelExtraData,
        purchase.createTime,
    )

    /**
     * null when nothing is selected or no channel object exists for the selected id; the hooks
     * below then do nothing.
     */
    private fun selectedChannel(): PayChannel? =
        channelManager.selectedChannel?.let { channelManager.getChannelById(it.id) }

    /** A pay result deep link; the channel gets the purchase's activity while it lives. */
    fun onOutsidePayCallback(context: Context, uri: Uri) {
        // Falls back to the given context once the purchase's activity is gone.
        selectedChannel()?.onOutsidePayCallback(payActivity?.get() ?: context, uri)
    }

    fun onActivityPause(activity: Activity) {
        // A pause after the pay page has started means that page now covers the host, so the
        // starting flag ends.
        hostResumed = false
        if (payStarted) {
            isStartingPay = false
        }
        selectedChannel()?.onActivityPause(activity)
    }

    fun onActivityResume(activity: Activity) {
        hostResumed = true
        selectedChannel()?.onActivityResume(activity)
    }

    /**
     * Unconfirmed ids are joined with commas: ["a", "b"] gives "a,b".
     */
    fun reportSuccess(orderId: String, productId: String, unconfirmed: List<String>) {
        PurchaseReporter.reportPurchaseResult(orderId, productId, channelManager.getSelectedChannelId(), null, unconfirmed.joinToString(","))
    }

    fun reportError(channel: String, productId: String, error: Throwable) {
        // Reports against whatever currentOrderId holds at the time of the call.
        PurchaseReporter.reportPurchaseResult(currentOrderId, productId, channel, error)
    }

    fun logError(msg: String, e: Throwable) = logger.error(msg, e)

    fun logErrorMessage(msg: String) = logger.error(msg)

    fun showRuStoreNotInstalledDialog(context: Context) {
        val intent = Intent(context, RustoreNotInstallAlertDialogActivity::class.java)
        // NEW_TASK is needed when the context is not an Activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Tells that the store app is missing; either answer is reported and ends in onConfirmClick. */
    fun showRustoreNotInstallDialog(activity: Activity, onConfirmClick: () -> Unit) {
        // Not cancelable, so back and outside taps do not close it; only the two buttons do.
        AlertDialog.Builder(activity)
            .setMessage(R.string.rustore_not_install_tip)
            .setPositiveButton(R.string.rustore_not_install_ok_button) { _, _ ->
                PurchaseReporter.reportStoreLaunchDialogClick(true)
                onConfirmClick()
            }
            .setNegativeButton(R.string.rustore_not_install_no_button) { _, _ ->
                PurchaseReporter.reportStoreLaunchDialogClick(false)
                onConfirmClick()
            }
            .setCancelable(false)
            .show()
    }

    /** Re-submits a purchase whose verify request could not be sent; reposted by its listener. */
    class VerifyOutflowRetryTask(private val purchase: Purchase) : Runnable {
        var retryCount = 0

        /**
         * Each run sends a new verify on IO with isRetryOutflowVerify true, so a send failure goes
         * to VerifyOutflowRetryListener instead of posting another task from submitPurchase.
         */
        override fun run() {
            CoroutineScope(Dispatchers.IO).launch {
                submitPurchase(
                    purchase = purchase,
                    source = FetchMode.Retry,
                    listener = VerifyOutflowRetryListener(this@VerifyOutflowRetryTask),
                    isRetryOutflowVerify = true,
                )
            }
        }
    }
}
