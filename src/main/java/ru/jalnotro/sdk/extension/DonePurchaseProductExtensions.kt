/*
 * Copies guid, id and name from a DonePurchaseProductResponse into a new DonePurchaseProduct
 * without converting any value.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.networkrequest.DonePurchaseProduct
import ru.jalnotro.sdk.model.networkrequest.DonePurchaseProductResponse

fun DonePurchaseProductResponse.toDonePurchaseProduct(): DonePurchaseProduct {
    return DonePurchaseProduct(
        guid = guid,
        id = id,
        name = name,
    )
}
