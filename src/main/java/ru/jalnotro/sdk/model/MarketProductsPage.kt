/*
 * Holds one page of products with the cursors named prevCursor and nextCursor, and any of the
 * three may be null.
 */
package ru.jalnotro.sdk.model

data class MarketProductsPage(
    val results: List<MarketProduct>?,
    val prevCursor: String?,
    val nextCursor: String?
) {
    override fun equals(other: Any?) = when {
        this === other -> true
        other is MarketProductsPage -> when {
            results != other.results -> false
            prevCursor != other.prevCursor -> false
            nextCursor != other.nextCursor -> false
            else -> true
        }

        else -> false
    }

    override fun hashCode(): Int {
        // Null results or cursors add 0, so a page with every field null hashes to 0, and equals
        // treats two null fields as equal.
        var result = results?.hashCode() ?: 0
        result = 31 * result + (prevCursor?.hashCode() ?: 0)
        result = 31 * result + (nextCursor?.hashCode() ?: 0)
        return result
    }

    override fun toString() = StringBuilder("MarketProductsPage(results=")
        .append(results)
        .append(", prevCursor=")
        .append(prevCursor)
        .append(", nextCursor=")
        .append(nextCursor)
        .append(')')
        .toString()
}
