/*
 * Settles the confirmation of one channel purchase and reports the result through one listener
 * callback. A purchase found among the active purchases by its channel order id is acknowledged.
 * Otherwise a verification check decides, and only when both miss does onFailed receive a
 * PaymentChannelInternalError.
 */
package com.renrinex.android.asdk.channel.jalnotro

import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmException
import com.renrinex.android.asdk.base.PurchaseConfirmListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import purchase.verify.PurchaseVerifier

import ru.jalnotro.sdk.api.SdkApiClientDispatcher
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase

/**
 * Expects a Success response; any other variant makes the cast throw before any callback runs.
 */
internal suspend fun JalnotroChannel.confirmPurchase(
		purchase: Purchase,
		purchaseConfirmListener: PurchaseConfirmListener,
		response: SdkRequestResult<Array<ActivePurchase>>
) {
	// The active purchases are searched for the one matching the channel order.
	val responsePurchase = (response as SdkRequestResult.Success<Array<ActivePurchase>>).value
			.firstOrNull { it.order.id == purchase.channelOrderId }

	if(responsePurchase != null) {
		// Success is reported only after the acknowledge call returns.
		SdkApiClientDispatcher.get().acknowledgePurchase(NewPurchaseResult.from(responsePurchase))
		purchaseConfirmListener.onSucceed(purchase.orderId)
		return
	}

	if(isPurchaseConfirmed(purchase)) {
		purchaseConfirmListener.onSucceed(purchase.orderId)
		return
	}

	purchaseConfirmListener.onFailed(PaymentChannelInternalError(
			this.id,
			PurchaseConfirmException(
					"Purchase of order '${purchase.orderId}' no need confirm or not existing."
			)
	))
}

/** Asks the store's public order endpoint whether the purchase's order is confirmed already. */
private suspend fun isPurchaseConfirmed(purchase: Purchase): Boolean = withContext(Dispatchers.IO) {
	// Suspends until PurchaseVerifier resumes the continuation it is handed; withContext also
	// waits for the launched child before it returns.
	suspendCancellableCoroutine { cont -> launch { PurchaseVerifier(purchase, cont).verify() } }
}
