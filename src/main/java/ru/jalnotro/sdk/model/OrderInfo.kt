/*
 * Carries an order's id, token and test flag between Android components as a Parcelable, with its
 * own equality, hashing and string form over all three fields. writeToParcel and
 * Creator.createFromParcel must stay in step: the two strings are written and read in the same
 * order, then the flag as an int. CREATOR is the static field that Android's Parcel machinery
 * looks up to rebuild instances.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable

data class OrderInfo(
    val orderId: String,
    val token: String,
    val isTest: Boolean
) : Parcelable {
    
    override fun toString(): String = buildString {
        append("OrderInfo(orderId=")
        append(orderId)
        append(", token=")
        append(token)
        append(", isTest=")
        append(isTest)
        append(')')
    }

    /**
     * Folds the fields with the usual multiplier of 31, and Int overflow wraps silently; isTest
     * adds 1 when true and 0 when false.
     */
    override fun hashCode(): Int = (orderId.hashCode() * 31 + token.hashCode()) * 31 + (if (isTest) 1 else 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderInfo) return false
        if (orderId != other.orderId) return false
        if (token != other.token) return false
        return isTest == other.isTest
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderId)
        dest.writeString(token)
        // The Boolean travels as 1 or 0, and reading treats any nonzero int as true.
        dest.writeInt(if (isTest) 1 else 0)
    }

    class Creator : Parcelable.Creator<OrderInfo> {
        /**
         * Reads back in the exact order writeToParcel wrote. The !! throws if the parcel holds a
         * null string.
         */
        override fun createFromParcel(source: Parcel): OrderInfo {
            return OrderInfo(
                orderId = source.readString()!!,
                token = source.readString()!!,
                isTest = source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<OrderInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderInfo> = Creator()
    }
}
