/*
 * Parcelable sealed contract exposing guid, cost, an optional promotion and an integer
 * productType; implementations must stay in this module and package.
 */
package ru.jalnotro.sdk.model

import android.os.Parcelable

sealed interface MarketItem: Parcelable {
    val guid: String
    val cost: Cost
    val promotion: Promotion?
    val productType: Int
}
