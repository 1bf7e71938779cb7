/*
 * Builds immutable SDK settings: the private constructor leaves Builder as the way to create them,
 * which requires an application ID and lets logging, analytics and environment change before
 * build() copies the current values.
 */
package ru.jalnotro.sdk.model

/**
 * Опции для конфигурации SDK.
 */
class SdkApiOptions private constructor(
    val environment: SdkApiEnvironment,
    val applicationId: String,
    val withLogs: Boolean,
    val enableAnalytics: Boolean,
) {
    class Builder(private val applicationId: String) {

        private var withLogs: Boolean = false
        /**
         * Defaults when no setter is called: release environment, logs off, analytics on.
         */
        private var environment: SdkApiEnvironment = SdkApiEnvironment.RELEASE
        private var enableAnalytics: Boolean = true

        /**
         * Each setter returns the same Builder through apply, so calls chain and a later call
         * overwrites an earlier value.
         */
        fun setLogsUsing(withLogs: Boolean) = apply {
            this.withLogs = withLogs
        }

        fun setAnalyticsEnable(isEnable: Boolean) = apply {
            this.enableAnalytics = isEnable
        }

        @Deprecated("Необходимо всегда использовать SdkApiEnvironment.RELEASE")
        fun environment(environment: SdkApiEnvironment): Builder = apply {
            this.environment = environment
        }

        fun build() = SdkApiOptions(
            environment = environment,
            applicationId = applicationId,
            withLogs = withLogs,
            enableAnalytics = enableAnalytics,
        )
    }
}
