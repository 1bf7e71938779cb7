/*
 * Maps an ActiveProductResponse network model to an ActiveProduct by copying guid, id and name
 * unchanged.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.networkrequest.ActiveProduct
import ru.jalnotro.sdk.model.networkrequest.ActiveProductResponse

fun ActiveProductResponse.toActiveProduct(): ActiveProduct {
    return ActiveProduct(
        guid = this.guid,
        id = this.id,
        name = this.name,
    )
}
