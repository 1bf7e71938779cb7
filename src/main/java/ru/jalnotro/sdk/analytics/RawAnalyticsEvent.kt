/*
 * Base for analytics events: an optional action, a required label, and params that default to
 * empty.
 */
package ru.jalnotro.sdk.analytics

abstract class RawAnalyticsEvent(
    val eventAction: String?,
    val eventLabel: String,
    val params: Map<String, Any> = mapOf()
)
