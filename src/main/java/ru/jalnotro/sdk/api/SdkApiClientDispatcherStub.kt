/*
 * Stands in for the dispatcher in every process except the app's main one, where get() returns it.
 * Every method throws RuntimeException("Stub!"), so any billing call made from a secondary process
 * fails immediately. It never runs without the dependencies that init() builds only in the main
 * process.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.SubscriptionChanges

internal class SdkApiClientDispatcherStub : SdkApiClientDispatcher {

    override fun requestClient(callback: SdkApiClientCallback) {
        throw RuntimeException("Stub!")
    }

    override fun registerSubscriptionChangeListener(listener: (SubscriptionChanges) -> Unit): ListenerDisposer =
        throw RuntimeException("Stub!")

    override fun registerNewPurchasesListener(listener: (NewPurchaseResult) -> Unit): ListenerDisposer =
        throw RuntimeException("Stub!")

    override fun acknowledgePurchase(purchaseToken: String) {
        throw RuntimeException("Stub!")
    }

    override fun acknowledgePurchase(purchase: NewPurchaseResult.Success) {
        throw RuntimeException("Stub!")
    }

    override fun requestClient(loginIfAbsent: Boolean, callback: SdkApiClientCallback) {
        throw RuntimeException("Stub!")
    }
}
