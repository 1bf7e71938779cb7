/*
 * Holds a price as a deprecated Float and an exact BigDecimal with a currency sign, and parcels
 * them by hand. Creator reads the fields in the same order writeToParcel writes them (float,
 * serialized BigDecimal, string), so changing the order on one side alone breaks restoring.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

data class Cost(
    @Suppress("DEPRECATION")
    @Deprecated("Do not use, because Float value has not enough precision",
        ReplaceWith("this.valueExact", "import java.math.BigDecimal"))
    val value: Float,
    val valueExact: BigDecimal,
    val currencySign: String,
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        @Suppress("DEPRECATION")
        out.writeFloat(value)
        out.writeSerializable(valueExact)
        out.writeString(currencySign)
    }

    class Creator : Parcelable.Creator<Cost> {
        /**
         * A null currency string makes the !! check throw here.
         */
        override fun createFromParcel(parcel: Parcel): Cost = Cost(
            parcel.readFloat(),
            parcel.readSerializable() as BigDecimal,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Cost?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Cost> = Creator()
    }
}
