/*
 * Analytics entry point with an initialize step and the recording of raw events.
 */
package ru.jalnotro.sdk.analytics

internal interface AnalyticsManager {
    fun initialize()
    fun record(event: RawAnalyticsEvent)
}
