/*
 * Builds payment clients from dependencies shared by the whole SDK. The constructor receives the
 * application id and the long-lived managers once. Each create call then combines them with the
 * two listeners supplied for that client.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.analytics.AnalyticsManager
import ru.jalnotro.sdk.authorization.UserIdProvider
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.network.NetworkManager
import ru.jalnotro.sdk.payment.PaymentEventsListener
import ru.jalnotro.sdk.payment.PaymentManager

internal class SdkApiClientFactoryImpl(
    private val applicationId: String,
    private val networkManager: NetworkManager,
    private val analyticsManager: AnalyticsManager,
    private val paymentManager: PaymentManager,
    private val logsManager: LogsManager,
    private val userIdProvider: UserIdProvider
): SdkApiClientFactory {

    /**
     * Each call returns a new client: the managers are shared between clients, while the listeners
     * belong to this one. The billing API is read from the network manager on every call.
     */
    override fun create(paymentEventsListener: PaymentEventsListener, subscriptionsLoadedListener: SubscriptionsLoadedListener): SdkApiClient = SdkApiClientImpl(
        applicationId = applicationId,
        networkBillingApi = networkManager.networkBillingApi,
        analyticsManager = analyticsManager,
        logsManager = logsManager,
        paymentManager = paymentManager,
        paymentEventsListener = paymentEventsListener,
        userIdProvider = userIdProvider,
        subscriptionsLoadedListener = subscriptionsLoadedListener,
    )
}
