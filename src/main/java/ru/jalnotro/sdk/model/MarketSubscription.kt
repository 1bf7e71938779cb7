/*
 * Holds a subscription product's price, status, expiry, trial, promotion and order details, and
 * flattens it into an Android Parcel. writeToParcel and Creator.createFromParcel must handle the
 * same fields in the same order, because a Parcel stores no field names. Each nullable nested
 * object is preceded by an int marker, 0 for absent and 1 for present.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import ru.jalnotro.sdk.model.networkrequest.SubscriptionStatus
import ru.jalnotro.sdk.payment.PRODUCT_TYPE_SUBSCRIPTION

data class MarketSubscription(
    val id: String,
    override val guid: String,
    val name: String,
    override val cost: Cost,
    val status: SubscriptionStatus,
    val activeUntil: Date?,
    val isAvailable: Boolean,
    override val promotion: Promotion?,
    val trialPeriodInfo: TrialPeriodInfo?,
    val comment: String?,
    val advantages: List<String>?,
    val orderInfo: OrderInfo? = null,
    val purchaseUserParams: PurchaseUserParams? = null
) : MarketItem {

    /**
     * The value is the same for every instance, so code handling any MarketItem can tell a
     * subscription apart by it.
     */
    override val productType: Int
        get() = PRODUCT_TYPE_SUBSCRIPTION

    /**
     * This write order is the read order in createFromParcel, so adding or moving a field on only
     * one side shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(guid)
        parcel.writeString(name)
        cost.writeToParcel(parcel, flags)
        // The status is stored by its enum constant name and read back with valueOf, which throws
        // if the name is not a SubscriptionStatus constant.
        parcel.writeString(status.name)
        parcel.writeSerializable(activeUntil)
        parcel.writeInt(if (isAvailable) 1 else 0)
        if (promotion == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            promotion.writeToParcel(parcel, flags)
        }
        if (trialPeriodInfo == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            trialPeriodInfo.writeToParcel(parcel, flags)
        }
        parcel.writeString(comment)
        parcel.writeStringList(advantages)
        if (orderInfo == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            orderInfo.writeToParcel(parcel, flags)
        }
        if (purchaseUserParams == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            purchaseUserParams.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<MarketSubscription> {
        /**
         * The !! on id, guid and name holds because writeToParcel writes them from non-null
         * properties. Cost is read with no marker because it is never null.
         */
        override fun createFromParcel(parcel: Parcel): MarketSubscription = MarketSubscription(
            id = parcel.readString()!!,
            guid = parcel.readString()!!,
            name = parcel.readString()!!,
            cost = Cost.CREATOR.createFromParcel(parcel),
            status = SubscriptionStatus.valueOf(parcel.readString()!!),
            activeUntil = parcel.readSerializable() as Date?,
            isAvailable = parcel.readInt() != 0,
            promotion = when (parcel.readInt()) {
                0 -> null
                else -> Promotion.CREATOR.createFromParcel(parcel)
            },
            trialPeriodInfo = when (parcel.readInt()) {
                0 -> null
                else -> TrialPeriodInfo.CREATOR.createFromParcel(parcel)
            },
            comment = parcel.readString(),
            advantages = parcel.createStringArrayList(),
            orderInfo = when (parcel.readInt()) {
                0 -> null
                else -> OrderInfo.CREATOR.createFromParcel(parcel)
            },
            purchaseUserParams = when (parcel.readInt()) {
                0 -> null
                else -> PurchaseUserParams.CREATOR.createFromParcel(parcel)
            }
        )

        override fun newArray(size: Int): Array<MarketSubscription?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarketSubscription> = Creator()
    }
}
