/*
 * Builds the SDK's whole object graph once from the application, SDK version and options, and
 * exposes each service as a property. Kotlin runs these initializers top to bottom, so each
 * service is declared after the ones it takes: logs and the coroutine exception handler come
 * first, then authorization, the token provider and network, analytics, storage and payments, and
 * finally the API client factory and dispatcher. Single instances of the logs manager, exception
 * handler, network manager and authorization manager are handed to many consumers.
 */
package ru.jalnotro.sdk.utlis

import android.app.Application

import androidx.room.Room

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import ru.jalnotro.sdk.analytics.AnalyticsManager
import ru.jalnotro.sdk.analytics.AnalyticsManagerImpl
import ru.jalnotro.sdk.analytics.AnalyticsSystem
import ru.jalnotro.sdk.analytics.DeviceInfoManager
import ru.jalnotro.sdk.analytics.DeviceInfoManagerImpl
import ru.jalnotro.sdk.analytics.SelfMadeAnalyticsSystem
import ru.jalnotro.sdk.analytics.YandexMetricaAnalyticsSystem
import ru.jalnotro.sdk.api.EnvironmentInfoProvider
import ru.jalnotro.sdk.api.EnvironmentInfoProviderImpl
import ru.jalnotro.sdk.api.NetworkRequestsControllerFactoryImpl
import ru.jalnotro.sdk.api.SdkApiClientDispatcherImpl
import ru.jalnotro.sdk.api.SdkApiClientFactory
import ru.jalnotro.sdk.api.SdkApiClientFactoryImpl
import ru.jalnotro.sdk.authorization.AuthorizationManager
import ru.jalnotro.sdk.authorization.AuthorizationManagerImpl
import ru.jalnotro.sdk.authorization.UserIdProvider
import ru.jalnotro.sdk.authorization.UserIdProviderImpl
import ru.jalnotro.sdk.log.AndroidLogsWriter
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.log.LogsManagerImpl
import ru.jalnotro.sdk.model.SdkApiEnvironment
import ru.jalnotro.sdk.model.SdkApiOptions
import ru.jalnotro.sdk.network.AccessTokenProvider
import ru.jalnotro.sdk.network.NetworkManager
import ru.jalnotro.sdk.network.NetworkManagerImpl
import ru.jalnotro.sdk.payment.PaymentManager
import ru.jalnotro.sdk.payment.PaymentManagerImpl
import ru.jalnotro.sdk.stand.StandManager
import ru.jalnotro.sdk.stand.StandManagerImpl
import ru.jalnotro.sdk.storage.SdkDataBase
import ru.jalnotro.sdk.storage.SessionStorage
import ru.jalnotro.sdk.storage.SessionStorageImpl

internal class DI(application: Application, sdkVersion: String, options: SdkApiOptions) {

    val sessionStorage: SessionStorage = SessionStorageImpl()

    /**
     * When logging is off in options, the manager gets no writers at all.
     */
    val logsManager: LogsManager = LogsManagerImpl(
        if (options.withLogs) listOf(AndroidLogsWriter()) else emptyList()
    )

    /**
     * Being a coroutine context element, it can be added to a coroutine's context; uncaught
     * failures in coroutines that carry it reach logsManager as errors, read when the failure
     * happens.
     */
    val loggingCoroutineExceptionHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logsManager.e(message = "Coroutine error", t = exception)
        }
    }

    /**
     * The base URL is read once here from manifest meta-data, falling back to production, and the
     * network manager is built on it.
     */
    val standManager: StandManager = StandManagerImpl(application.applicationContext)

    val deviceInfoManager: DeviceInfoManager =
        DeviceInfoManagerImpl(application.applicationContext)

    val authorizationManager: AuthorizationManager = AuthorizationManagerImpl(
        application.applicationContext,
        options.applicationId,
        logsManager,
        loggingCoroutineExceptionHandler
    )

    /**
     * Must come after authorizationManager; both the network manager and the user id provider
     * obtain tokens through this one provider.
     */
    val accessTokenProvider: AccessTokenProvider =
        AccessTokenProvider(authorizationManager)

    val networkManager: NetworkManager = NetworkManagerImpl(
        accessTokenProvider,
        options.withLogs,
        standManager
    )

    /**
     * Sends events through networkManager's analytics API, so it must be created after
     * networkManager.
     */
    val selfMadeAnalyticsSystem: AnalyticsSystem = SelfMadeAnalyticsSystem(
        sdkVersion,
        application.packageName,
        networkManager.analyticsNetworkApi,
        logsManager,
        loggingCoroutineExceptionHandler
    )

    val yandexMetricaAnalyticsSystem: AnalyticsSystem = YandexMetricaAnalyticsSystem(
        application,
        sdkVersion,
        options
    )

    val gson: Gson = GsonBuilder().create()

    val userIdProvider: UserIdProvider = UserIdProviderImpl(
        accessTokenProvider,
        gson,
        logsManager
    )

    /**
     * Receives both analytics systems in this list order, the self-made one first.
     */
    val analyticsManager: AnalyticsManager = AnalyticsManagerImpl(
        deviceInfoManager,
        authorizationManager,
        listOf(
            selfMadeAnalyticsSystem,
            yandexMetricaAnalyticsSystem
        ),
        logsManager,
        loggingCoroutineExceptionHandler
    )

    /**
     * With fallbackToDestructiveMigration, a version change that has no migration path, such as
     * from version 2 to 4, drops the stored tables and their tokens.
     */
    val database = Room.databaseBuilder(
        application.applicationContext,
        SdkDataBase::class.java,
        "database_jalnotro_sdk"
    )
        .fallbackToDestructiveMigration()
        .build()

    /**
     * The flag is true whenever options.environment is anything other than RELEASE.
     */
    val paymentManager: PaymentManager = PaymentManagerImpl(
        application.applicationContext,
        logsManager,
        sessionStorage,
        analyticsManager,
        options.environment != SdkApiEnvironment.RELEASE,
        options.applicationId,
        authorizationManager
    )

    val sdkApiClientFactory: SdkApiClientFactory = SdkApiClientFactoryImpl(
        options.applicationId,
        networkManager,
        analyticsManager,
        paymentManager,
        logsManager,
        userIdProvider
    )

    /**
     * Gets its purchase DAO from the database above and a new requests-controller factory of its
     * own.
     */
    val clientDispatcher: SdkApiClientDispatcherImpl = SdkApiClientDispatcherImpl(
        options.applicationId,
        networkManager,
        authorizationManager,
        database.acknowledgedPurchaseDao(),
        logsManager,
        loggingCoroutineExceptionHandler,
        sdkApiClientFactory,
        NetworkRequestsControllerFactoryImpl(),
    )

    val environmentInfoProvider: EnvironmentInfoProvider = EnvironmentInfoProviderImpl(options)
}
