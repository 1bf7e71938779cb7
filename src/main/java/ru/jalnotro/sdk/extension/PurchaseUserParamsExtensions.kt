/*
 * Builds PurchaseUserParams from a PurchaseUserParamsResponse, passing its two identifier fields
 * in declared order.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.networkrequest.PurchaseUserParamsResponse

fun PurchaseUserParamsResponse.toPurchaseUserParams() = PurchaseUserParams(
    this.obfuscatedAccountId,
    this.obfuscatedProfileId
)
