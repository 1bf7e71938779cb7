/*
 * Wraps two optional string identifiers for a purchase so they can travel as a Parcelable. Neither
 * field is forced to be non-null on read. Parcel.writeString and readString carry null through, so
 * a null that is written comes back as null. equals treats two nulls as equal, and hashCode counts
 * a null field as 0.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable

data class PurchaseUserParams(
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?
) : Parcelable {
    
    override fun toString() = buildString {
        append("PurchaseUserParams(obfuscatedAccountId=")
        append(obfuscatedAccountId)
        append(", obfuscatedProfileId=")
        append(obfuscatedProfileId)
        append(')')
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PurchaseUserParams) return false
        if (obfuscatedAccountId != other.obfuscatedAccountId) return false
        if (obfuscatedProfileId != other.obfuscatedProfileId) return false
        return true
    }

    /**
     * Example: with both fields null the hash is 0 * 31 + 0 = 0, and with only the second set it
     * is that string's hashCode.
     */
    override fun hashCode() = (obfuscatedAccountId?.hashCode() ?: 0) * 31 + (obfuscatedProfileId?.hashCode() ?: 0)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(obfuscatedAccountId)
        dest.writeString(obfuscatedProfileId)
    }

    class Creator : Parcelable.Creator<PurchaseUserParams> {
        /**
         * Reads the strings in the order writeToParcel wrote them. Both are String?, so swapping
         * the order would exchange the values without any error.
         */
        override fun createFromParcel(source: Parcel): PurchaseUserParams {
            return PurchaseUserParams(
                obfuscatedAccountId = source.readString(),
                obfuscatedProfileId = source.readString()
            )
        }

        override fun newArray(size: Int): Array<PurchaseUserParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseUserParams> = Creator()
    }
}
