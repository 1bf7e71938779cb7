/*
 * Pairs a subscription ID with its current status and its old one.
 */
package ru.jalnotro.sdk.model

import ru.jalnotro.sdk.model.networkrequest.SubscriptionStatus

data class SubscriptionChanges(
    val subscriptionId : String,
    val currentStatus: SubscriptionStatus,
    val oldStatus: SubscriptionStatus
)
