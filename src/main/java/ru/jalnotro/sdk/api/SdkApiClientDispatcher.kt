/*
 * Entry point of the SDK: init() sets up a shared dependency container once per process, and the
 * static getters hand out the dispatcher and internal managers from it. Only the app's main
 * process gets the real container. Other processes are marked initialized without one, and get()
 * gives them a stub. Every getter first checks that init() has run, and the public environment
 * getters also refuse to run outside the main process. Apps use the dispatcher to obtain a client,
 * listen for subscription and purchase events, and acknowledge purchases.
 */
package ru.jalnotro.sdk.api

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

import ru.jalnotro.sdk.analytics.SdkInit
import ru.jalnotro.sdk.authorization.AuthorizationManager
import ru.jalnotro.sdk.exception.MustCallAtMainProcessException
import ru.jalnotro.sdk.exception.SdkNotInitializedException
import ru.jalnotro.sdk.exception.VersionNotFoundException
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.SdkApiOptions
import ru.jalnotro.sdk.model.SubscriptionChanges
import ru.jalnotro.sdk.payment.PaymentManager
import ru.jalnotro.sdk.utlis.DI

interface SdkApiClientDispatcher {

    fun requestClient(callback: SdkApiClientCallback)

    fun requestClient(loginIfAbsent: Boolean, callback: SdkApiClientCallback)

    /**
     * Registers handler for subscription changes
     * @return [ListenerDisposer] that is used to unregister the handler
     */
    fun registerSubscriptionChangeListener(listener: (SubscriptionChanges) -> Unit): ListenerDisposer

    fun registerNewPurchasesListener(listener: (NewPurchaseResult) -> Unit): ListenerDisposer

    /**
     * Acknowledges purchase.
     *
     * @param purchaseToken token for purchase which must be acknowledged
     */
    @Deprecated(
        message = "Deprecated for products and don't work for subscriptions. Pass `NewPurchaseResult.Success` parameter instead"
    )
    fun acknowledgePurchase(purchaseToken: String)

    fun acknowledgePurchase(purchase: NewPurchaseResult.Success)

    companion object {

        // Assigned only by init() in the main process; in any other process it stays unassigned.
        private lateinit var di: DI
        // Both flags are set only by init() and stay false until it completes, so if setup throws,
        // a later init() call starts over.
        private var isInitialized = false
        private var isMainProcess = false

        // Outside the main process this builds a new stub on each call, and every stub method
        // throws; in the main process it returns the dispatcher held by the container.
        fun get(): SdkApiClientDispatcher {
            if (!isInitialized) throw SdkNotInitializedException()
            return if (isMainProcess) {
                di.clientDispatcher
            } else {
                SdkApiClientDispatcherStub()
            }
        }

        internal fun getAuthorizationManager(): AuthorizationManager {
            if (!isInitialized) throw SdkNotInitializedException()
            return di.authorizationManager
        }

        fun getEnvironmentName(): String {
            if (!isInitialized) throw SdkNotInitializedException()
            if (!isMainProcess) throw MustCallAtMainProcessException()
            return di.environmentInfoProvider.environmentName
        }

        internal fun getLogsManager(): LogsManager {
            if (!isInitialized) throw SdkNotInitializedException()
            return di.logsManager
        }

        internal fun getPaymentManager(): PaymentManager {
            if (!isInitialized) throw SdkNotInitializedException()
            return di.paymentManager
        }

        fun getSdkVersion(): String {
            if (!isInitialized) throw SdkNotInitializedException()
            if (!isMainProcess) throw MustCallAtMainProcessException()
            return di.environmentInfoProvider.version
        }

        fun getSdkVersionCode(): Int {
            if (!isInitialized) throw SdkNotInitializedException()
            if (!isMainProcess) throw MustCallAtMainProcessException()
            return di.environmentInfoProvider.versionCode
        }

        fun init(application: Application, applicationId: String) {
            init(application, SdkApiOptions.Builder(applicationId).build())
        }

        fun isDebug(): Boolean {
            if (!isInitialized) throw SdkNotInitializedException()
            if (!isMainProcess) throw MustCallAtMainProcessException()
            return di.environmentInfoProvider.isDebug
        }

        // The main process is the one named after the package. For a package com.example, a
        // process running as com.example:remote compares unequal, and so does an unknown name
        // (null).
        fun isMainProcess(application: Application): Boolean {
            return application.packageName == getProcessName(application)
        }

        fun init(application: Application, options: SdkApiOptions) {
            // Later calls return at once, so only the options from the first call take effect.
            if (isInitialized) return

            if (isMainProcess(application)) {
                application.applicationContext.run {
                    // This runs before the flag and the container are set, so a version mismatch
                    // leaves the SDK uninitialized.
                    checkSdkVersion(this)
                    isMainProcess = true
                    di = DI(application = application, sdkVersion = "0.8.0", options = options)
                    // Analytics is initialized before the init event is recorded through it.
                    di.analyticsManager.initialize()
                    di.analyticsManager.record(SdkInit())
                }
            }
            // This is reached in every process, so a non-main process counts as initialized
            // without a container.
            isInitialized = true
        }

        // The host app must declare the matching SDK version code in its manifest meta-data
        private fun checkSdkVersion(context: Context) {
            // A missing key reads as -1 and missing metadata as null, and both fail the check
            // below.
            val versionCodeResult = runCatching {
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                    ?.getInt(SDK_VERSION_PROPERTY_NAME, -1)
            }
            // Only a successful lookup is checked: if getApplicationInfo throws, the failure stays
            // inside the result and init continues. The throw below is outside runCatching, so it
            // reaches the caller of init.
            versionCodeResult.onSuccess { versionCode ->
                if (versionCode == null || versionCode != 80001) {
                    throw VersionNotFoundException
                }
            }
        }

        private fun getProcessName(application: Application): String? {
            // Scans the running processes for this pid and returns null if none matches.
            val pid = Process.myPid()
            val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            manager.runningAppProcesses.forEach {
                if (it.pid == pid) {
                    return it.processName
                }
            }
            return null
        }

        private const val SDK_VERSION_PROPERTY_NAME = "ru.jalnotro.sdk.VERSION_CODE"
    }
}
