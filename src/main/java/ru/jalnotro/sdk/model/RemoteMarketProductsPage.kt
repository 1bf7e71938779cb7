/*
 * Models one cursor-paged batch of products decoded by Gson, holding the product list and the
 * cursors for the previous and next pages. All three fields are nullable. equals, hashCode and
 * toString handle a null list or cursor as an ordinary value, so a page with no results still
 * compares, hashes and prints without failing.
 */
package ru.jalnotro.sdk.model

import com.google.gson.annotations.SerializedName

data class RemoteMarketProductsPage(
    @SerializedName("results")
    val results: List<RemoteMarketProduct>?,
    @SerializedName("previous_cursor")
    val prevCursor: String?,
    @SerializedName("next_cursor")
    val nextCursor: String?
) {
    
    override fun toString(): String = buildString {
        append("RemoteMarketProductsPage(results=")
        append(results)
        append(", prevCursor=")
        append(prevCursor)
        append(", nextCursor=")
        append(nextCursor)
        append(')')
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteMarketProductsPage) return false
        if (results != other.results) return false
        if (prevCursor != other.prevCursor) return false
        return nextCursor == other.nextCursor
    }

    override fun hashCode(): Int {
        // Null fields count as 0, so a page with every field null hashes to 0.
        var result = results?.hashCode() ?: 0
        result = 31 * result + (prevCursor?.hashCode() ?: 0)
        result = 31 * result + (nextCursor?.hashCode() ?: 0)
        return result
    }
}
