/*
 * Wraps a collection of product id strings, empty by default; @JvmOverloads also gives Java
 * callers a no-argument constructor, and equality and hashing delegate to the collection.
 */
package ru.jalnotro.sdk.model

data class MarketProductsFilter @JvmOverloads constructor(
    val productIds: Collection<String> = emptyList()
) {
    override fun equals(other: Any?) = when {
        this === other -> true
        other is MarketProductsFilter -> when {
            productIds != other.productIds -> false
            else -> true
        }

        else -> false
    }

    override fun hashCode(): Int = productIds.hashCode()
    override fun toString() = StringBuilder("MarketProductsFilter(productIds=")
        .append(productIds)
        .append(')')
        .toString()
}
