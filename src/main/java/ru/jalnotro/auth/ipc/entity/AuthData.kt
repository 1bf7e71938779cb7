/*
 * Carries a user id with an optional token and ssoGuid between processes, both as a
 * Gson-serialised object and as an Android Parcel.
 */
package ru.jalnotro.auth.ipc.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AuthData(
    @SerializedName("userId") val userId: String,
    @SerializedName("token") val token: String?,
    @SerializedName("ssoGuid") val ssoGuid: String?
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them, and a null userId becomes an empty
     * string so the non-null property holds.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(token)
        dest.writeString(ssoGuid)
    }

    override fun describeContents() = 1

    companion object CREATOR : Parcelable.Creator<AuthData> {
        override fun createFromParcel(parcel: Parcel): AuthData = AuthData(parcel)

        override fun newArray(size: Int): Array<AuthData?> = arrayOfNulls(size)
    }
}
