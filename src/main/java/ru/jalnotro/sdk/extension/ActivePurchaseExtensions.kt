/*
 * Converts an ActivePurchaseResponse into an ActivePurchase, copying the token and passing product
 * and order through their own mapping extensions.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.ActivePurchaseResponse

fun ActivePurchaseResponse.toActivePurchase(): ActivePurchase {
    // A null purchaseUserParams stays null; only a present value is converted.
    return ActivePurchase(
        token = this.token,
        product = this.product.toActiveProduct(),
        order = this.order.toPurchaseOrder(),
        purchaseUserParams = this.purchaseUserParams?.toPurchaseUserParams()
    )
}
