/* Stand-in for the RuStore billing client's logger hook (the app's sink for the client's log lines). */
package ru.rustore.sdk.billingclient.provider.logger

interface ExternalPaymentLogger {
    fun v(e: Throwable?, message: () -> String)
    fun d(e: Throwable?, message: () -> String)
    fun w(e: Throwable?, message: () -> String)
    fun e(e: Throwable?, message: () -> String)
    fun i(e: Throwable?, message: () -> String)
}
