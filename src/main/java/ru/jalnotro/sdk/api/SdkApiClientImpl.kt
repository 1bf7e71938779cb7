/*
 * Implements the SDK billing client on top of NetworkBillingApi, with every request scoped to
 * applicationId. Async methods enqueue Retrofit calls and deliver an SdkRequestResult to a
 * callback; sync methods execute the call on the calling thread and throw on failure.
 * Whole-catalogue loads walk cursor pages recursively through the sync page methods on a new
 * thread, then post the outcome to the main looper. Subscription pages are joined with the user's
 * active subscriptions, and the buying methods record analytics before handing a wrapped listener
 * to PaymentManager. A shared isClosed flag, set once by close(), gates most public methods.
 */
package ru.jalnotro.sdk.api

import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.math.BigDecimal

import kotlin.concurrent.thread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.jalnotro.sdk.analytics.AnalyticsManager
import ru.jalnotro.sdk.analytics.RequestMarketProducts
import ru.jalnotro.sdk.analytics.RequestProductPayment
import ru.jalnotro.sdk.analytics.RequestSubscriptionPayment
import ru.jalnotro.sdk.authorization.UserIdProvider
import ru.jalnotro.sdk.exception.ApiException
import ru.jalnotro.sdk.exception.UsingClosedObjectException
import ru.jalnotro.sdk.extension.toActivePurchase
import ru.jalnotro.sdk.extension.toDonePurchase
import ru.jalnotro.sdk.extension.toOrderInfo
import ru.jalnotro.sdk.extension.toPromotion
import ru.jalnotro.sdk.extension.toPurchaseUserParams
import ru.jalnotro.sdk.extension.toSubscriptionToAcknowledge
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.MarketProduct
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.MarketProductsPage
import ru.jalnotro.sdk.model.MarketSubscription
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.RemoteMarketProduct
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.model.SdkRequestResult.Error
import ru.jalnotro.sdk.model.SdkRequestResult.Success
import ru.jalnotro.sdk.model.SubscriptionsPage
import ru.jalnotro.sdk.model.TrialPeriodInfo
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.DonePurchase
import ru.jalnotro.sdk.model.networkrequest.OrderSubscriptionResponse
import ru.jalnotro.sdk.model.networkrequest.RawSubscription
import ru.jalnotro.sdk.model.networkrequest.SubscriptionStatus
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge
import ru.jalnotro.sdk.network.NetworkBillingApi
import ru.jalnotro.sdk.payment.PaymentEventsListener
import ru.jalnotro.sdk.payment.PaymentManager
import ru.jalnotro.sdk.utlis.toCost

/**
 * Every request is scoped to applicationId. After close() the async methods report
 * UsingClosedObjectException through their callback, and the methods with an assertIsNotClosed
 * check throw it (the buying methods hand it to onError and start nothing).
 */
internal class SdkApiClientImpl(
    private val applicationId: String,
    private val networkBillingApi: NetworkBillingApi,
    private val analyticsManager: AnalyticsManager,
    private val logsManager: LogsManager,
    private val paymentManager: PaymentManager,
    private val paymentEventsListener: PaymentEventsListener,
    private val userIdProvider: UserIdProvider,
    private val subscriptionsLoadedListener: SubscriptionsLoadedListener
): SdkApiClient {

    /**
     * Run by close() in registration order. An entry stays here until its disposer removes it.
     */
    private val closeListeners: MutableList<() -> Unit> = ArrayList()

    /**
     * Nothing sets this back to false, so a closed client stays closed.
     */
    private var isClosed = false

    /**
     * Number of items requested per page when getAllMarketProducts and getAllSubscriptions walk
     * every page.
     */
    private val pageSize = 100

    /**
     * The flag is set before the listeners run. A listener that calls back into the client
     * therefore already sees it as closed.
     */
    override fun close() {
        logsManager.d("Client closed")
        isClosed = true
        closeListeners.forEach { it() }
    }

    override fun getActivePurchasesAsync(
        callback: (SdkRequestResult<Array<ActivePurchase>>) -> Unit
    ) {
        // Returns before the Retrofit call is built, so a closed client sends no request and the
        // callback gets UsingClosedObjectException.
        if (assertIsNotClosedForResult(callback)) return

        // The mapper runs only inside onResponse for a non-null body, so a failed or empty
        // response never reaches the conversion.
        getCallResultAsync(networkBillingApi.getActivePurchases(applicationId), {
            it.map { p -> p.toActivePurchase() }.toTypedArray()
        }, callback)
    }

    override fun getActivePurchasesSync(): Array<ActivePurchase> {

        // No onError is passed, so on a closed client this throws UsingClosedObjectException
        // instead of returning.
        assertIsNotClosed()

        // execute() blocks the calling thread on the network. Failures surface as ApiException or
        // IOException from getCallResultSync.
        return getCallResultSync(networkBillingApi.getActivePurchases(applicationId))
            .map { it.toActivePurchase() }.toTypedArray()
    }

    override fun getMarketProductsAsync(
        filter: MarketProductsFilter,
        callback: (SdkRequestResult<Array<MarketProduct>>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return
        // A null handler means the callback has already received the error, so the method just
        // returns.
        val mainHandler = getMainHandler(callback) ?: return

        // Each call starts its own thread, where the page requests run synchronously. Any
        // exception is caught by runCatching, and both outcomes are posted, so the callback always
        // runs on the main thread.
        thread {
            runCatching { getAllMarketProducts(filter) }
                .onSuccess { mainHandler.post { callback(Success(it.toTypedArray())) } }
                .onFailure { mainHandler.post { callback(Error(it)) } }
        }
    }

    override fun getMarketProductsPageAsync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String,
        callback: (SdkRequestResult<MarketProductsPage>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return

        // Only the first page, with a blank cursor, records the analytics event. A full walk from
        // an empty cursor therefore records one event, not one per page.
        if (cursor.isBlank()) analyticsManager.record(RequestMarketProducts())

        getCallResultAsync(networkBillingApi.getProductsPage(applicationId, size, cursor),
        {
            // Filtering happens on the client after the server returns size items. A page can hold
            // fewer items, even none, while nextCursor is still set. An empty productIds list
            // keeps every product.
            MarketProductsPage(
                it.results?.filter { product ->
                    filter.productIds.isEmpty() || filter.productIds.contains(product.id)
                }?.map { product -> product.mapProduct() },
                it.prevCursor,
                it.nextCursor,
            )
        }, callback)
    }

    override fun getMarketProductsPageSync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String
    ): MarketProductsPage {

        if (cursor.isBlank()) analyticsManager.record(RequestMarketProducts())

        // Throws ApiException with the error body text on a non-2xx status, or IOException when a
        // successful response has no body.
        val response = getCallResultSync(networkBillingApi.getProductsPage(applicationId, size, cursor))

        return MarketProductsPage(
            response.results?.filter { product ->
                filter.productIds.isEmpty() || filter.productIds.contains(product.id)
            }?.map { product -> product.mapProduct() },
            response.prevCursor,
            response.nextCursor,
        )
    }

    override fun getMarketProductsSync(filter: MarketProductsFilter): Array<MarketProduct> {

        assertIsNotClosed()

        // Blocks until every page has been fetched. The first page request records the
        // market-products analytics event.
        return getAllMarketProducts(filter).toTypedArray()
    }

    override fun getPurchasesHistoryAsync(
        callback: (SdkRequestResult<Array<DonePurchase>>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return

        getCallResultAsync(networkBillingApi.getPurchasesHistory(applicationId), {
            it.map { p -> p.toDonePurchase() }.toTypedArray()
        }, callback)
    }

    override fun getPurchasesHistorySync(): Array<DonePurchase> {

        assertIsNotClosed()

        return getCallResultSync(networkBillingApi.getPurchasesHistory(applicationId))
            .map { it.toDonePurchase() }.toTypedArray()
    }

    override fun getSubscriptionsAsync(
        filter: MarketProductsFilter,
        callback: (SdkRequestResult<Array<MarketSubscription>>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return
        val mainHandler = getMainHandler(callback) ?: return

        // Same threading as getMarketProductsAsync. Each page here costs two requests, and
        // subscriptionsLoadedListener is notified once per page.
        thread {
            runCatching { getAllSubscriptions(filter) }
                .onSuccess { mainHandler.post { callback(Success(it.toTypedArray())) } }
                .onFailure { mainHandler.post { callback(Error(it)) } }
        }
    }

    override fun getSubscriptionsPageAsync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String,
        callback: (SdkRequestResult<SubscriptionsPage>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return

        if (cursor.isBlank()) analyticsManager.record(RequestMarketProducts())

        // The user's active subscriptions are requested first. The page request is enqueued inside
        // that callback whatever its outcome. The single-argument overload passes both results as
        // SdkRequestResult, so they can be checked together.
        getCallResultAsync(networkBillingApi.getActiveUserSubscriptions(applicationId)) { userSubscriptions ->

            val subscriptionsCall = networkBillingApi.getSubscriptionsPage(applicationId, size, cursor)

            getCallResultAsync(subscriptionsCall) { subscriptions ->

                if (subscriptions is Success && userSubscriptions is Success) {
                    // Reached only when both calls succeeded. A null results list becomes an empty
                    // array, which gives an empty page.
                    val subs = getActualSubscriptions(
                            filter,
                            subscriptions.value.results?.toTypedArray()
                                ?: emptyArray(),
                            userSubscriptions.value
                        )

                    callback(
                        Success(
                            SubscriptionsPage(
                                subs.toList(),
                                subscriptions.value.prevCursor,
                                subscriptions.value.nextCursor
                            )
                        )
                    )
                } else if (subscriptions is Error){
                    // A failure of the page request takes precedence and is passed through
                    // unchanged.
                    callback(Error(subscriptions.error))
                } else {
                    // Reached when the page succeeded but the active-subscriptions call failed.
                    // That failure is not passed on; the callback gets a generic error with this
                    // message.
                    callback(Error(UnknownError("Unexpected client state")))
                }
            }
        }
    }

    override fun getSubscriptionsPageSync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String
    ): SubscriptionsPage {

        assertIsNotClosed()

        if (cursor.isBlank()) analyticsManager.record(RequestMarketProducts())

        // The sync variant asks for the page first and the user subscriptions second. Either
        // failure throws, and nothing partial is returned.
        val subscriptions = getCallResultSync(
            networkBillingApi.getSubscriptionsPage(applicationId, size, cursor)
        )
        val userSubscriptions = getCallResultSync(
            networkBillingApi.getActiveUserSubscriptions(applicationId)
        )

        // Cursors are copied from the page response, so filtering does not affect further paging.
        return SubscriptionsPage(
            getActualSubscriptions(
                filter,
                subscriptions.results?.toTypedArray() ?: emptyArray(),
                userSubscriptions
            ).toList(),
            subscriptions.prevCursor,
            subscriptions.nextCursor
        )
    }

    override fun getSubscriptionsSync(filter: MarketProductsFilter): Array<MarketSubscription> {

        assertIsNotClosed()

        // Every page needs two blocking requests, and each page fires subscriptionsLoadedListener.
        return getAllSubscriptions(filter).toTypedArray()
    }

    override fun getSubscriptionsToAcknowledgeAsync(
        callback: (SdkRequestResult<Array<SubscriptionToAcknowledge>>) -> Unit
    ) {
        if (assertIsNotClosedForResult(callback)) return

        getCallResultAsync(networkBillingApi.getSubscriptionsToAcknowledge(applicationId), {
            it.map { ack -> ack.toSubscriptionToAcknowledge() }.toTypedArray()
        }, callback)
    }

    override fun getSubscriptionsToAcknowledgeSync(): Array<SubscriptionToAcknowledge> {

        assertIsNotClosed()

        // Blocks like the other sync calls and converts each entry with
        // toSubscriptionToAcknowledge.
        return getCallResultSync(
            networkBillingApi.getSubscriptionsToAcknowledge(applicationId)
        ).map { it.toSubscriptionToAcknowledge() }.toTypedArray()
    }

    override fun getUserId(callback: (SdkRequestResult<String>) -> Unit): Cancellable {
        // Delegates entirely to the provider; the returned Cancellable comes from it.
        return userIdProvider.getUserId(callback)
    }

    override fun registerOnCloseListener(listener: () -> Unit): ListenerDisposer {
        // Adding the same lambda twice stores it twice. Each disposer call removes one occurrence,
        // because ArrayList.remove drops the first equal element.
        closeListeners.add(listener)
        return FunctionListenerDisposer { closeListeners.remove(listener) }
    }

    override fun startBuyingProductActivityForResult(
        product: MarketProduct,
        purchaseUserParams: PurchaseUserParams?,
        onError: ((Throwable) -> Unit)?
    ) {
        // With a non-null onError, the closed error is handed over and this returns normally, so
        // the next line is what stops the payment. With a null onError, it throws instead.
        assertIsNotClosed(onError)
        if (isClosed) return

        analyticsManager.record(RequestProductPayment(product))
        // The listener passed here reports every purchase result to the shared
        // paymentEventsListener, and error results also to onError.
        paymentManager.startPayment(product, purchaseUserParams, getPaymentEventsListener(onError))
    }

    override suspend fun confirmPurchase(purchase: ActivePurchase, onError: (Throwable) -> Unit): Boolean =
        runCatching {
            assertIsNotClosed()
            // The acknowledgement is keyed by the order id and the product guid. The function
            // returns true only if this call and the log line do not throw.
            networkBillingApi.acknowledgeProduct(purchase.order.id, purchase.product.guid, applicationId)
            logsManager.d("Purchase ${purchase.order.id} acknowledgment sent")
        }.onFailure {
            logsManager.e("Purchase acknowledgment error", it)
            onError(it)
        }.isSuccess

    override fun startBuyingSubscriptionActivityForResult(
        subscription: MarketSubscription,
        purchaseUserParams: PurchaseUserParams?,
        onError: ((Throwable) -> Unit)?
    ) {
        assertIsNotClosed(onError)
        if (isClosed) return

        analyticsManager.record(RequestSubscriptionPayment(subscription))
        paymentManager.startPayment(subscription, purchaseUserParams, getPaymentEventsListener(onError))
    }

    // Joins the filtered raw subscriptions with the user's active ones by guid.
    private fun getActualSubscriptions(
        filter: MarketProductsFilter,
        rawSubscriptions: Array<RawSubscription>,
        userSubscriptions: Array<OrderSubscriptionResponse>
    ) = rawSubscriptions
        .filter { filter.productIds.isEmpty() || filter.productIds.contains(it.id) }
        .map { raw ->
            userSubscriptions
                .find { user -> user.subscription.guid == raw.guid }
                .let { user ->
                    MarketSubscription(
                        raw.id,
                        raw.guid,
                        raw.name,
                        raw.price.toCost(),
                        user?.status ?: SubscriptionStatus.DEFAULT,
                        user?.nextPaymentDate,
                        raw.isAvailable,
                        raw.promotion?.toPromotion(),
                        raw.trialPeriodDays?.let {
                            // A trial with no price is reported at zero cost.
                            TrialPeriodInfo(it, (raw.trialPeriodPrice ?:
                            BigDecimal.ZERO).toCost())
                        },
                        raw.comment,
                        raw.advantages,
                        user?.order?.toOrderInfo(),
                        user?.purchaseUserParams?.toPurchaseUserParams()
                    )
                }
        }.toTypedArray().also {
            // The listener gets every converted page, including each page of a getAllSubscriptions
            // walk, before the caller sees it. Subscriptions are matched to the user's by guid,
            // and find takes the first match. Without a match, the status is
            // SubscriptionStatus.DEFAULT and the payment date, order and user params are null.
            subscriptionsLoadedListener.onSubscriptionsLoaded(it)
        }

    // Loads pages one after another until a page is empty or has no next cursor.
    private fun getAllMarketProducts(
        filter: MarketProductsFilter,
        cursor: String = "",
        size: Int = pageSize
    ): List<MarketProduct> {
        // The default blank cursor makes the first page record analytics. Each following page is
        // one more nested call whose list is concatenated on return. For example, pages of 100,
        // 100 and 40 items, with cursors c1, c2 and then null, give 240 products from three calls.
        val current = getMarketProductsPageSync(filter, size, cursor)

        // Stops on a null or empty results list, or a missing next cursor. A null list on the last
        // page becomes an empty list.
        return if (current.results.isNullOrEmpty() || current.nextCursor == null) {
            current.results ?: emptyList()
        } else {
            // Both values are non-null here because the first branch caught every null case. The
            // recursive call uses the default size, pageSize.
            current.results!! + getAllMarketProducts(filter, current.nextCursor!!)
        }
    }

    private fun getAllSubscriptions(
        filter: MarketProductsFilter,
        cursor: String = "",
        size: Int = pageSize
    ): List<MarketSubscription> {
        // Each step costs two blocking requests through getSubscriptionsPageSync. It also throws
        // UsingClosedObjectException if the client was closed mid-walk.
        val current = getSubscriptionsPageSync(filter, size, cursor)

        return if (current.results.isNullOrEmpty() || current.nextCursor == null) {
            current.results ?: emptyList()
        } else {
            current.results!! + getAllSubscriptions(filter, current.nextCursor!!)
        }
    }

    private fun <T> getCallResultAsync(call: Call<T>, callback: (SdkRequestResult<T>) -> Unit) {
        // Identity mapper, so callers receive the raw response type wrapped in SdkRequestResult.
        getCallResultAsync(call, { it }, callback)
    }

    private fun <T, R> getCallResultAsync(
        call: Call<T>,
        resultMapper: (T) -> R,
        callback: (SdkRequestResult<R>) -> Unit
    ) {
        // Asynchronous: Retrofit invokes exactly one of the two callback methods for each enqueued
        // call.
        call.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                logsManager.d("Client call error: $t")
                // Transport failures, such as no connection or a timeout, reach the callback
                // unchanged as the Throwable.
                callback(Error(t))
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A null body, which Retrofit also returns for non-2xx responses, takes the run
                // branch and becomes an IOException.
                response.body()?.let {
                    logsManager.d("Client call result: ${it.getResultString()}")
                    callback(Success(resultMapper(it)))
                }
                    ?: run {
                        logsManager.e("Empty body on successful client response")
                        callback(Error(IOException("Empty body on successful response")))
                    }
            }
        })
    }

    /**
     * Runs on the calling thread. A non-2xx status throws ApiException carrying the error body
     * text, or "Unknown error" when there is no error body. Exceptions from execute() itself
     * propagate unchanged.
     */
    private fun <T> getCallResultSync(call: Call<T>): T {
        return call.execute()
            .also { if (!it.isSuccessful) {
                val errorText = it.errorBody()?.string() ?: "Unknown error"
                logsManager.d("Client call error: $errorText")
                throw ApiException(errorText)
            }
            }
            .body()
            ?.also { logsManager.d("Client call result: ${it.getResultString()}") }
            ?: throw IOException("Empty body on successful response").also {
                // This runs while the exception is being built, so the log entry is written before
                // the throw.
                logsManager.e("Empty body on successful client response")
            }
    }

    private fun <T> getMainHandler(callback: (SdkRequestResult<T>) -> Unit): Handler? {
        // The inner return null exits getMainHandler itself, after the callback has received the
        // error.
        return (Looper.getMainLooper() ?: run {
            callback(Error(NullPointerException("Main Looper is null")))
            return null
        }).let { Handler(it) }
    }

    private fun assertIsNotClosed(onError: ((Throwable) -> Unit)? = null) {
        if (isClosed) {
            logsManager.w("Client call after it was closed")
            val exception = UsingClosedObjectException()

            // Throws only when no onError is given. Otherwise the caller must check isClosed
            // itself to stop its work.
            onError?.let { it(exception) } ?: throw exception
        }
    }

    // Returns true when the client is closed; the callback then already got the error.
    private fun <T> assertIsNotClosedForResult(callback: (SdkRequestResult<T>) -> Unit): Boolean {
        // Returning true tells the caller to return at once. The callback has already been invoked
        // with the error.
        return if (isClosed) {
            logsManager.w("Client call after it was closed")
            callback(Error(UsingClosedObjectException()))
            true
        } else false
    }

    private fun Any.getResultString(): String {
        return when (this) {
            is List<*> -> joinToString(prefix = "[", postfix = "]")
            is Array<*> -> joinToString(prefix = "[", postfix = "]")
            else -> toString()
        }
    }

    private fun RemoteMarketProduct.mapProduct(): MarketProduct {
        // The two literal flags are always true and false for products from this endpoint. Only
        // guid, id, name, description, price, isActive and promotion come from the server.
        return MarketProduct(
            guid, id, name, description, price.toCost(),
            isActive, true, false,
            promotion?.toPromotion(),
        )
    }

    private fun getPaymentEventsListener(onError: ((Throwable) -> Unit)?): PaymentEventsListener {

        // A new wrapper is built for each payment start, so each purchase reports to its own
        // onError while sharing paymentEventsListener.
        return object : PaymentEventsListener {
            override fun onNewPurchaseResult(purchase: NewPurchaseResult) {

                // The shared listener is told first, so it sees error results before onError runs.
                paymentEventsListener.onNewPurchaseResult(purchase)

                if (onError != null && purchase is NewPurchaseResult.Error) {
                    onError(purchase.throwable)
                }
            }

            override fun onPaymentSucceeded() {
                // Success is only forwarded; onError is not involved.
                paymentEventsListener.onPaymentSucceeded()
            }
        }
    }
}
