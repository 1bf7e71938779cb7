/*
 * Turns calls on the given b_2 object into a PurchaseAvailabilityResult. It returns Unknown when
 * the first call throws or the state is not 1. It returns Available when the later call gives
 * details whose field a is non-blank. Any exception thrown inside the check, including the blank
 * case, becomes Unavailable.
 */
package ru.rustore.sdk.billingclient.impl.domain.interactor

import kotlinx.coroutines.CoroutineScope
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult
import ru.rustore.sdk.core.exception.RuStoreException

class a_2(
    private val interactor: b_2
) {

    suspend operator fun invoke(
        scope: CoroutineScope
    ): PurchaseAvailabilityResult {
        val ruStoreCheckResult = runCatching {
            interactor.b.a()
        }.getOrNull()

        // This call sits outside runCatching, so an exception here reaches the caller rather than
        // becoming Unavailable.
        val state = interactor.a.a()

        val availabilityCheckResult = runCatching {
            if (state != 1 || ruStoreCheckResult == null) {
                PurchaseAvailabilityResult.Unknown
            } else {
                val details = interactor.c.a(true, interactor.e)
                if (details.a.isBlank()) {
                    throw IllegalStateException("Check failed.")
                }
                PurchaseAvailabilityResult.Available
            }
        }

        return availabilityCheckResult.getOrElse {
            // Other exceptions are wrapped, using their message or, if that is null, toString().
            val ruStoreException = (it as? RuStoreException) ?: RuStoreException(
                it.message ?: it.toString()
            )
            PurchaseAvailabilityResult.Unavailable(ruStoreException)
        }
    }
}
