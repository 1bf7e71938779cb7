/*
 * Formats BigDecimal prices for display and wraps them into Cost values.
 */
package ru.jalnotro.sdk.utlis

import java.math.BigDecimal
import java.text.DecimalFormat

import ru.jalnotro.sdk.model.Cost

fun BigDecimal.formatPrice(): String {
    // At most two decimals with trailing zeros dropped: 10.50 gives "10.5" and 10 gives "10".
    val formatter = DecimalFormat("0.##")
    formatter.minimumFractionDigits = 0
    formatter.maximumFractionDigits = 2
    formatter.isGroupingUsed = true

    return formatter.format(this)
}

fun BigDecimal.toCost(currency: String = "₽") = Cost(this.toFloat(), this, currency)
