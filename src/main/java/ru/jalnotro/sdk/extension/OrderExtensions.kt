/*
 * Maps a network Order to OrderInfo, renaming id to orderId and keeping token and isTest.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.OrderInfo
import ru.jalnotro.sdk.model.networkrequest.Order

fun Order.toOrderInfo(): OrderInfo {
    return OrderInfo(
        orderId = id,
        token = token,
        isTest = isTest,
    )
}
