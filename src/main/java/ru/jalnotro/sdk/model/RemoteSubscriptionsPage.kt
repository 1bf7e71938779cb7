/*
 * Models one cursor-paged batch of subscription records decoded by Gson, pairing the list with the
 * previous and next cursors under the JSON keys results, previous_cursor and next_cursor. Every
 * field is nullable and compared by value. List equality falls to the element type's equals.
 */
package ru.jalnotro.sdk.model

import com.google.gson.annotations.SerializedName
import ru.jalnotro.sdk.model.networkrequest.RawSubscription

data class RemoteSubscriptionsPage(
    @SerializedName("results")
    val results: List<RawSubscription>?,
    @SerializedName("previous_cursor")
    val prevCursor: String?,
    @SerializedName("next_cursor")
    val nextCursor: String?
) {
    
    override fun toString(): String = buildString {
        append("RemoteSubscriptionsPage(results=")
        append(results)
        append(", prevCursor=")
        append(prevCursor)
        append(", nextCursor=")
        append(nextCursor)
        append(')')
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteSubscriptionsPage) return false
        if (results != other.results) return false
        if (prevCursor != other.prevCursor) return false
        return nextCursor == other.nextCursor
    }

    override fun hashCode(): Int {
        // Folds with a multiplier of 31. Example: with results and prevCursor null, the first two
        // steps give 0, so the hash is nextCursor's hashCode.
        var result = results?.hashCode() ?: 0
        result = 31 * result + (prevCursor?.hashCode() ?: 0)
        result = 31 * result + (nextCursor?.hashCode() ?: 0)
        return result
    }
}
