package ru.jalnotro.sdk.analytics

/**
 * Recorded once when the SDK is initialized in the main process.
 */
class SdkInit : RawAnalyticsEvent(
    eventAction = null,
    eventLabel = "sdk_init"
)
