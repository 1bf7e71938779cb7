/*
 * Converts a network PromotionResponse into the Promotion model, passing its six fields
 * positionally.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.Promotion
import ru.jalnotro.sdk.model.networkrequest.PromotionResponse

fun PromotionResponse.toPromotion(): Promotion =
    Promotion(this.id, this.name, this.discount, this.discountPrice, this.startAt, this.endAt)
