/*
 * Holds a trial period's length in days and its cost, and makes it Parcelable.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable

data class TrialPeriodInfo(
    val days: Int,
    val cost: Cost,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(days)
        // Cost is written right after days, so createFromParcel must read the int first and then
        // Cost.
        cost.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrialPeriodInfo> = object : Parcelable.Creator<TrialPeriodInfo> {
            override fun createFromParcel(parcel: Parcel) =
                TrialPeriodInfo(parcel.readInt(), Cost.CREATOR.createFromParcel(parcel))

            override fun newArray(size: Int): Array<TrialPeriodInfo?> = arrayOfNulls(size)
        }
    }
}
