/*
 * Wraps an optional AuthData with a result code and a message, so it can be sent as Gson JSON or
 * as a Parcel with the AuthData nested inside.
 */
package ru.jalnotro.auth.ipc.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AuthResult(
    @SerializedName("authData") val authData: AuthData?,
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?
) : Parcelable {
    /**
     * Order must match writeToParcel: the nested AuthData, then code, then message, and AuthData's
     * class loader is passed so its CREATOR can be found when reading.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(AuthData::class.java.classLoader),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(authData, flags)
        parcel.writeInt(code)
        parcel.writeString(message)
    }

    override fun describeContents() = 1

    companion object CREATOR : Parcelable.Creator<AuthResult> {
        override fun createFromParcel(parcel: Parcel): AuthResult = AuthResult(parcel)

        override fun newArray(size: Int): Array<AuthResult?> = arrayOfNulls(size)
    }
}
