/*
 * Holds one order as an immutable Parcelable value. equals and hashCode cover all eight fields,
 * including the nullable payUrl and customData. The parcel creator rebuilds a Payment by reading
 * the fields back in the same order that writeToParcel wrote them.
 */
package com.renrinex.android.asdk.base

import android.os.Parcel
import android.os.Parcelable

class Payment(
    public val channelId: Long,
    public val orderId: String,
    public val productId: String,
    public val channelProductId: String,
    public val userId: String,
    public val price: String,
    public val payUrl: String?,
    public val customData: String?
) : Parcelable {
    public override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String =
        "Payment(channelId=$channelId, orderId=$orderId, productId=$productId, channelProductId=$channelProductId, userId=$userId, price=$price, payUrl=$payUrl, customData=$customData)"

    public override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Payment) return false
        if (channelId != other.channelId) return false
        if (`orderId` != `other`.`orderId`) return false
        if (`productId` != `other`.`productId`) return false
        if (`channelProductId` != `other`.`channelProductId`) return false
        if (`userId` != `other`.`userId`) return false
        if (`price` != `other`.`price`) return false
        if (`payUrl` != `other`.`payUrl`) return false
        if (`customData` != `other`.`customData`) return false
        return true
    }

    /**
     * Folds in each field in declaration order as result * 31 + field hash. A null payUrl or
     * customData adds 0 through Kotlin's nullable hashCode, so the hash stays consistent with
     * equals.
     */
    public override fun hashCode(): Int {
        var result: Int = channelId.hashCode()
        result = `result` * 31 + `orderId`.hashCode()
        result = `result` * 31 + `productId`.hashCode()
        result = `result` * 31 + `channelProductId`.hashCode()
        result = `result` * 31 + `userId`.hashCode()
        result = `result` * 31 + `price`.hashCode()
        result = `result` * 31 + `payUrl`.hashCode()
        result = `result` * 31 + `customData`.hashCode()
        return result
    }

    /**
     * The field order here is the parcel layout, so adding, removing or reordering a field needs
     * the same change in createFromParcel.
     */
    public override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(channelId)
        out.writeString(`orderId`)
        out.writeString(`productId`)
        out.writeString(`channelProductId`)
        out.writeString(`userId`)
        out.writeString(`price`)
        out.writeString(`payUrl`)
        out.writeString(`customData`)
    }

    public object PaymentCreator : Parcelable.Creator<Payment> {
        /**
         * Reads the long first, then the strings in write order. The first five strings are
         * non-null asserted, so a parcel holding null there throws, while payUrl and customData
         * may come back null.
         */
        public override fun createFromParcel(parcel: Parcel): Payment =
            Payment(parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString())

        public override fun newArray(size: Int): Array<Payment?> = kotlin.arrayOfNulls<Payment>(size)
    }

    public companion object {
        /**
         * Exposes the creator as a static field, which is where Android looks for CREATOR.
         */
        @JvmField
        public final val CREATOR: Parcelable.Creator<Payment> = PaymentCreator
    }
}
