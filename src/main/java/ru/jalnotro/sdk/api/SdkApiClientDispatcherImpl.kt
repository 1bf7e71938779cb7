/*
 * Coordinates SDK API clients, purchase checks and acknowledgements for one application id. A
 * network requests controller is given checkPurchases as its action and is forced to call it when
 * the user changes or a payment succeeds. Each check reads active purchases and subscriptions to
 * acknowledge, and reports to new-purchase listeners those not yet stored as acknowledged. It then
 * resends every acknowledgement still queued in the DAO and requests subscriptions.
 * Acknowledgements are written to the DAO before their network call and deleted only after it
 * returns. Successive subscription lists are compared by id to report status changes to
 * subscription listeners.
 */
package ru.jalnotro.sdk.api

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnotro.sdk.authorization.AuthorizationManager
import ru.jalnotro.sdk.exception.AuthorizationNotReceivedException
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.BazarUser
import ru.jalnotro.sdk.model.MarketProductType
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.MarketSubscription
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.SubscriptionChanges
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.SubscriptionStatus
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge
import ru.jalnotro.sdk.network.NetworkManager
import ru.jalnotro.sdk.network.NetworkRequestsController
import ru.jalnotro.sdk.payment.PaymentEventsListener
import ru.jalnotro.sdk.storage.AcknowledgedPurchase
import ru.jalnotro.sdk.storage.AcknowledgedPurchaseDao
import ru.jalnotro.sdk.storage.AcknowledgedPurchaseResult

/**
 * Shares one live client, lastClient, between purchase checks and requestClient callers. getClient
 * is the only place that replaces it, and it closes the previous one first.
 */
internal class SdkApiClientDispatcherImpl(
    private val applicationId: String,
    private val networkManager: NetworkManager,
    private val authorizationManager: AuthorizationManager,
    private val acknowledgedPurchaseDao: AcknowledgedPurchaseDao,
    private val logsManager: LogsManager,
    private val loggingCoroutineExceptionHandler: CoroutineExceptionHandler,
    private val clientFactory: SdkApiClientFactory,
    networkRequestsControllerFactory: NetworkRequestsControllerFactory
) : SdkApiClientDispatcher, PaymentEventsListener, SubscriptionsLoadedListener {

    /**
     * Null until getClient first runs. Callers use it when present and create one otherwise.
     */
    private var lastClient: SdkApiClient? = null

    /**
     * Receives checkPurchases as its action; this class only calls forceCall on it.
     */
    private val networkRequestsController: NetworkRequestsController =
        networkRequestsControllerFactory.get(::checkPurchases)

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop iterates.
     * The loop sees the snapshot taken when it started.
     */
    private val newPurchaseListeners = CopyOnWriteArrayList<NewPurchaseResult.() -> Unit>()

    private val subscriptionChangesListeners = CopyOnWriteArrayList<SubscriptionChanges.() -> Unit>()

    /**
     * Baseline for the next onSubscriptionsLoaded comparison; null until the first list arrives.
     */
    private var lastLoadedSubscriptions: Array<MarketSubscription>? = null

    /**
     * Kept in a field so the authorization manager holds one fixed reference.
     */
    private val userChangeListener: (BazarUser?) -> Unit = { networkRequestsController.forceCall() }

    init {
        authorizationManager.addOnUserChangeListener(userChangeListener)
    }

    /**
     * Work runs on Dispatchers.IO inside a global coroutine. Any exception from the network or the
     * DAO ends this check, goes to the logging handler and skips the later steps.
     */
    fun checkPurchases() {
        logsManager.d("Checking purchases")
        @Suppress("DEPRECATION")
        GlobalScope.launch(loggingCoroutineExceptionHandler) {
            withContext(Dispatchers.IO) {
                val client = lastClient ?: getClient()
                val activePurchases = client.getActivePurchasesSync()
                val subscriptionsToAcknowledge = client.getSubscriptionsToAcknowledgeSync()
                // Notification must come before sendAllAcknowledgments. Queued acknowledgements
                // are still in the DAO here, so their purchases are filtered out instead of being
                // reported again.
                notifyNotAcknowledgedPurchases(
                    activePurchases,
                    subscriptionsToAcknowledge,
                )
                sendAllAcknowledgments()
                // The result is discarded here.
                client.getSubscriptionsSync(MarketProductsFilter())
            }
        }
    }

    /**
     * Closes the current client before creating the replacement, so anyone still holding the old
     * client keeps a closed instance.
     */
    fun getClient(): SdkApiClient {
        lastClient?.close()
        return clientFactory.create(this, this)
            .also { client ->
                lastClient = client
            }
    }

    /**
     * Each listener is isolated: one that throws is logged and the rest still run.
     */
    private fun notifyNewPurchaseListeners(result: NewPurchaseResult) {
        newPurchaseListeners.forEach { listener ->
            try {
                listener.invoke(result)
            } catch (error: Throwable) {
                logsManager.e("Error during new purchase processing", error)
            }
        }
    }

    // Notifies listeners only about purchases whose tokens are not stored as acknowledged yet.
    internal suspend fun notifyNotAcknowledgedPurchases(
        activePurchases: Array<ActivePurchase>,
        subscriptionsToAcknowledge: Array<SubscriptionToAcknowledge>
    ) {
        // Example: an active purchase with token t1 and order o1, plus a subscription with t2 and
        // o2, give tokens [t1, t2] for the deprecated lookup and order ids [o1, o2] for the
        // current one.
        val receivedToken = activePurchases.map { it.token } + subscriptionsToAcknowledge.map { it.token }
        val oldAcknowledged = acknowledgedPurchaseDao.findByTokensDeprecated(receivedToken).map {
            it.token
        }
        // The current store keys an acknowledgement by order id and product guid, not by token.
        val receivedOrderId = activePurchases.map { it.order.id } + subscriptionsToAcknowledge.map { it.order.id }
        val newAcknowledged = acknowledgedPurchaseDao.findByTokens(receivedOrderId).map {
            it.token to it.productId
        }
        // A purchase in either the deprecated or the current store counts as acknowledged, so
        // purchases queued by both acknowledgePurchase overloads are suppressed.
        val alreadyAcknowledged = oldAcknowledged.toSet()
        val notAcknowledged = activePurchases.map { NewPurchaseResult.from(it) } +
            subscriptionsToAcknowledge.map { NewPurchaseResult.from(it) }
        // Current-store rows are matched on the pair (token, productId) against (orderId,
        // productGuid). A purchase with order o1 is skipped only if a stored row pairs o1 with the
        // same product guid.
        notAcknowledged
            .filterNot { item ->
                item.token in alreadyAcknowledged || (item.orderId to item.productGuid) in newAcknowledged
            }
            .forEach(::notifyNewPurchaseListeners)
    }

    /**
     * Same isolation as notifyNewPurchaseListeners, done through runCatching.
     */
    private fun notifySubscriptionChange(changes: SubscriptionChanges) {
        subscriptionChangesListeners.forEach { listener ->
            runCatching {
                listener.invoke(changes)
            }.onFailure {
                logsManager.e("Error during subscription change processing", it)
            }
        }
    }

    /**
     * The DAO row is removed only after the network call returns, so a failed send leaves it for
     * the next sendAllAcknowledgments.
     */
    private suspend fun sendAcknowledgment(purchaseToken: String) {
        networkManager.networkBillingApi.acknowledgePurchaseDeprecated(purchaseToken, applicationId)
        logsManager.d("Purchase \"$purchaseToken\" acknowledgment sent")
        acknowledgedPurchaseDao.deleteDeprecated(AcknowledgedPurchase(purchaseToken))
    }

    private suspend fun sendAcknowledgment(purchase: AcknowledgedPurchaseResult) {
        val networkBillingApi = networkManager.networkBillingApi
        // The product type chooses the endpoint: subscriptions go to acknowledgeSubscription,
        // every other type to acknowledgeProduct.
        if (purchase.productType == MarketProductType.SUBSCRIPTION) {
            networkBillingApi.acknowledgeSubscription(purchase.token, purchase.productId, applicationId)
        } else {
            networkBillingApi.acknowledgeProduct(purchase.token, purchase.productId, applicationId)
        }
        logsManager.d("Purchase $purchase acknowledgment sent")
        acknowledgedPurchaseDao.delete(purchase.token)
    }

    /**
     * Deprecated rows are sent first. A failure stops the loop, leaving that row and all later
     * ones queued for the next check.
     */
    internal suspend fun sendAllAcknowledgments() {
        acknowledgedPurchaseDao.getAllDeprecated().forEach { item ->
            sendAcknowledgment(item.token)
        }
        acknowledgedPurchaseDao.getAll().forEach { item ->
            sendAcknowledgment(item)
        }
    }

    /**
     * Deprecated path, keyed by token alone. The row is stored before sending, so the purchase
     * stays suppressed and is retried if the send fails.
     */
    override fun acknowledgePurchase(purchaseToken: String) {
        logsManager.d("Token \"$purchaseToken\" acknowledged")
        @Suppress("DEPRECATION")
        GlobalScope.launch(loggingCoroutineExceptionHandler) {
            acknowledgedPurchaseDao.insertDeprecated(AcknowledgedPurchase(purchaseToken))
            sendAcknowledgment(purchaseToken)
        }
    }

    override fun acknowledgePurchase(purchase: NewPurchaseResult.Success) {
        logsManager.d("Purchase $purchase acknowledged")
        @Suppress("DEPRECATION")
        GlobalScope.launch(loggingCoroutineExceptionHandler) {
            // The stored row takes the order id as its token and the product guid as its product
            // id, matching how notifyNotAcknowledgedPurchases looks it up.
            val result = AcknowledgedPurchaseResult(
                purchase.orderId,
                purchase.productGuid,
                purchase.productType,
                purchase.count
            )
            acknowledgedPurchaseDao.insert(result)
            sendAcknowledgment(result)
        }
    }

    /**
     * Purchase results reported here go to the same listeners as results found by a check.
     */
    override fun onNewPurchaseResult(purchase: NewPurchaseResult) {
        notifyNewPurchaseListeners(purchase)
    }

    /**
     * A successful payment forces an immediate purchase check.
     */
    override fun onPaymentSucceeded() {
        networkRequestsController.forceCall()
    }

    /**
     * The first call only records a baseline and notifies nobody. Example: previous list {a: s1},
     * new list {a: s2, b: DEFAULT, c: s3} reports a from s1 to s2 and c from DEFAULT to s3. b is
     * skipped, and an id missing from the new list is never reported.
     */
    override fun onSubscriptionsLoaded(subscriptions: Array<MarketSubscription>) {
        lastLoadedSubscriptions?.also { lastList ->
            val lastMap = lastList.associate { subscription ->
                subscription.id to subscription.status
            }
            subscriptions.forEach { subscription ->
                val lastStatus = lastMap[subscription.id]
                // An id absent from the previous list is treated as having had DEFAULT status.
                if (lastStatus != null) {
                    if (lastStatus != subscription.status) {
                        notifySubscriptionChange(
                            SubscriptionChanges(
                                subscription.id,
                                currentStatus = subscription.status,
                                oldStatus = lastStatus
                            )
                        )
                    }
                } else if (subscription.status != SubscriptionStatus.DEFAULT) {
                    notifySubscriptionChange(
                        SubscriptionChanges(
                            subscription.id,
                            currentStatus = subscription.status,
                            oldStatus = SubscriptionStatus.DEFAULT
                        )
                    )
                }
            }
        }
        // Replaced on every call, including the first, so each comparison uses only the list just
        // before it.
        lastLoadedSubscriptions = subscriptions
    }

    /**
     * The disposer removes one occurrence of this exact listener, so a lambda registered twice
     * needs two disposals.
     */
    override fun registerNewPurchasesListener(listener: NewPurchaseResult.() -> Unit): ListenerDisposer {
        newPurchaseListeners.add(listener)
        return FunctionListenerDisposer {
            newPurchaseListeners.remove(listener)
        }
    }

    override fun registerSubscriptionChangeListener(
        listener: SubscriptionChanges.() -> Unit
    ): ListenerDisposer {
        subscriptionChangesListeners.add(listener)
        return FunctionListenerDisposer {
            subscriptionChangesListeners.remove(listener)
        }
    }

    /**
     * Passes loginIfAbsent as true.
     */
    override fun requestClient(callback: SdkApiClientCallback) {
        requestClient(true, callback)
    }

    /**
     * With a selected user the client is returned at once. Otherwise the market lookup decides,
     * and a null user ends in AuthorizationNotReceivedException.
     */
    override fun requestClient(loginIfAbsent: Boolean, callback: SdkApiClientCallback) {
        val user = authorizationManager.getSelectedUser()
        if (user == null) {
            logsManager.d("Request authorization")
            authorizationManager.getSelectedUserFromMarket(loginIfAbsent) { receivedUser ->
                if (receivedUser == null) {
                    logsManager.d("Empty authorization")
                    callback.error(AuthorizationNotReceivedException())
                } else {
                    logsManager.d("Authorization success")
                    // The live client is handed on, as the purchase check does: a fresh one would
                    // close the client that another request still works with.
                    callback.success(lastClient ?: getClient())
                }
            }
        } else {
            logsManager.d("Got active authorization")
            callback.success(lastClient ?: getClient())
        }
    }

}
