/*
 * Maps a DonePurchaseResponse to a DonePurchase, copying token and acknowledgedDate and converting
 * order and product through their mapping extensions.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.networkrequest.DonePurchase
import ru.jalnotro.sdk.model.networkrequest.DonePurchaseResponse

fun DonePurchaseResponse.toDonePurchase(): DonePurchase {
    // purchaseUserParams is converted only when present; null stays null.
    return DonePurchase(
        token = this.token,
        order = this.order.toPurchaseOrder(),
        product = this.product.toDonePurchaseProduct(),
        acknowledgedDate = this.acknowledgedDate,
        purchaseUserParams = this.purchaseUserParams?.toPurchaseUserParams()
    )
}
