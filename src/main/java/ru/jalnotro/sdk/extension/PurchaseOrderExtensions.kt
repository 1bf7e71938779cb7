/*
 * Maps a PurchaseOrderResponse onto a PurchaseOrder, copying id, token and isTest by name.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.networkrequest.PurchaseOrder
import ru.jalnotro.sdk.model.networkrequest.PurchaseOrderResponse

fun PurchaseOrderResponse.toPurchaseOrder(): PurchaseOrder =
    PurchaseOrder(
        id = this.id,
        token = this.token,
        isTest = this.isTest
    )
