/*
 * Describes a purchase request from an SDK: app, order and product ids, a product type, the SDK
 * version code and two optional account and profile ids. Fields travel in a fixed sequence through
 * writeToParcel and the Parcel constructor. The same names serve as JSON keys through Gson.
 */
package ru.jalnotro.pay.ipc.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A plain class rather than a data class, so equality is by reference and no copy or field-wise
 * toString is generated.
 */
class SdkOrder(
    @SerializedName("appId") val appId: String,
    @SerializedName("sdkOrderId") val sdkOrderId: String,
    @SerializedName("productId") val productId: String,
    @SerializedName("productType") val productType: Int,
    @SerializedName("sdkVersionCode") val sdkVersionCode: Int,
    @SerializedName("obfuscatedAccountId") val obfuscatedAccountId: String?,
    @SerializedName("obfuscatedProfileId") val obfuscatedProfileId: String?
    ) : Parcelable {
    /**
     * Reads strings and ints in the order writeToParcel writes them, and a null in any of the
     * first three strings becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(sdkOrderId)
        parcel.writeString(productId)
        // The two ints sit between the required and the optional strings, so moving a write on
        // only one side shifts every later field.
        parcel.writeInt(productType)
        parcel.writeInt(sdkVersionCode)
        parcel.writeString(obfuscatedAccountId)
        parcel.writeString(obfuscatedProfileId)
    }

    override fun describeContents(): Int {
        return 1
    }

    companion object CREATOR : Parcelable.Creator<SdkOrder> {
        override fun createFromParcel(parcel: Parcel): SdkOrder {
            return SdkOrder(parcel)
        }

        override fun newArray(size: Int): Array<SdkOrder?> {
            return arrayOfNulls(size)
        }
    }
}
