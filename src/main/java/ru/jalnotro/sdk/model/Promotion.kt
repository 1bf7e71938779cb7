/*
 * Holds a promotion's identity, name, integer discount, discounted price and start and end dates,
 * and moves it through Android Parcels. equals and hashCode cover all six fields. BigDecimal
 * equality depends on scale, so prices of 1.0 and 1.00 make two promotions unequal. writeToParcel
 * writes two strings and an int, then three serialized objects. Creator reads them back in that
 * same order, and reordering either side shifts every later field.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Date

data class Promotion(
    val id: String,
    val name: String,
    val discount: Int,
    val discountPrice: BigDecimal,
    val startAt: Date,
    val endAt: Date
) : Parcelable {
    
    override fun toString(): String = buildString {
        append("Promotion(id=")
        append(id)
        append(", name=")
        append(name)
        append(", discount=")
        append(discount)
        append(", discountPrice=")
        append(discountPrice)
        append(", startAt=")
        append(startAt)
        append(", endAt=")
        append(endAt)
        append(')')
    }

    /**
     * Nests the six field hashes with a multiplier of 31 at each step; the Int result wraps on
     * overflow.
     */
    override fun hashCode(): Int = ((((id.hashCode() * 31 +
            name.hashCode()) * 31 + discount.hashCode()) * 31 +
            discountPrice.hashCode()) * 31 + startAt.hashCode()) * 31 + endAt.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Promotion) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (discount != other.discount) return false
        if (discountPrice != other.discountPrice) return false
        if (startAt != other.startAt) return false
        return endAt == other.endAt
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(discount)
        // Price and both dates go through writeSerializable, so they travel by Java serialization
        // rather than as primitive parcel values.
        dest.writeSerializable(discountPrice)
        dest.writeSerializable(startAt)
        dest.writeSerializable(endAt)
    }

    class Creator : Parcelable.Creator<Promotion> {
        /**
         * Each cast throws if the value read is null or of another type, for example when writer
         * and reader order differ.
         */
        override fun createFromParcel(source: Parcel): Promotion {
            return Promotion(
                id = source.readString()!!,
                name = source.readString()!!,
                discount = source.readInt(),
                discountPrice = source.readSerializable() as BigDecimal,
                startAt = source.readSerializable() as Date,
                endAt = source.readSerializable() as Date
            )
        }

        override fun newArray(size: Int): Array<Promotion?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Promotion> = Creator()
    }
}
