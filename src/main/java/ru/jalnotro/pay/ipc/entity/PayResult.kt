/*
 * Reports the outcome of a payment for an SDK order with the order id, optional session and
 * payment ids, and an integer result code, serialisable by Gson and as a Parcel.
 */
package ru.jalnotro.pay.ipc.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PayResult(
    @SerializedName("sdkOrderId") val sdkOrderId: String,
    @SerializedName("sessionId") val sessionId: String?,
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("code") val code: Int
    ) : Parcelable {
    /**
     * Reads the four fields in the order writeToParcel writes them; a null sdkOrderId falls back
     * to an empty string, while sessionId and paymentId stay null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sdkOrderId)
        parcel.writeString(sessionId)
        parcel.writeString(paymentId)
        parcel.writeInt(code)
    }

    override fun describeContents(): Int {
        return 1
    }

    /**
     * Named CREATOR so the Android framework can find it and rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PayResult> {
        override fun createFromParcel(parcel: Parcel): PayResult {
            return PayResult(parcel)
        }

        override fun newArray(size: Int): Array<PayResult?> {
            return arrayOfNulls(size)
        }
    }
}
