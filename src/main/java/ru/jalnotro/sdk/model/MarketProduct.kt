/*
 * Holds one purchasable product and lets it travel as a Parcel: writeToParcel flattens the fields
 * in a fixed order and the nested Creator reads them back in that same order, handing cost and
 * promotion to their own CREATOR objects. Equality, hashing and the string form are written out
 * over the same nine constructor properties, so instances with equal fields compare equal and hash
 * alike.
 */
package ru.jalnotro.sdk.model

import android.os.Parcel
import android.os.Parcelable

import ru.jalnotro.sdk.payment.PRODUCT_TYPE_INAPP

data class MarketProduct(
    override val guid: String,
    val id: String,
    val name: String,
    val description: String,
    override val cost: Cost,
    val isActive: Boolean,
    val isPurchaseAvailable: Boolean,
    val isPersonalized: Boolean,
    override val promotion: Promotion?
) : MarketItem {
    /**
     * Constant for every instance; no field affects it.
     */
    override val productType: Int
        get() = PRODUCT_TYPE_INAPP

    override fun equals(other: Any?) = when {
        this === other -> true
        other is MarketProduct -> when {
            guid != other.guid -> false
            id != other.id -> false
            name != other.name -> false
            description != other.description -> false
            cost != other.cost -> false
            isActive != other.isActive -> false
            isPurchaseAvailable != other.isPurchaseAvailable -> false
            isPersonalized != other.isPersonalized -> false
            promotion != other.promotion -> false
            else -> true
        }

        else -> false
    }

    override fun hashCode(): Int {
        var result = guid.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + cost.hashCode()
        // Booleans add 1 or 0 and a null promotion adds 0, which matches equals treating two null
        // promotions as equal.
        result = 31 * result + (if (isActive) 1 else 0)
        result = 31 * result + (if (isPurchaseAvailable) 1 else 0)
        result = 31 * result + (if (isPersonalized) 1 else 0)
        result = 31 * result + (promotion?.hashCode() ?: 0)
        return result
    }

    override fun toString() = StringBuilder("MarketProduct(guid=")
        .append(guid)
        .append(", id=")
        .append(id)
        .append(", name=")
        .append(name)
        .append(", description=")
        .append(description)
        .append(", cost=")
        .append(cost)
        .append(", isActive=")
        .append(isActive)
        .append(", isPurchaseAvailable=")
        .append(isPurchaseAvailable)
        .append(", isPersonalized=")
        .append(isPersonalized)
        .append(", promotion=")
        .append(promotion)
        .append(')')
        .toString()

    override fun describeContents() = 0

    /**
     * The write order here must stay the read order in Creator.createFromParcel; adding, removing
     * or reordering a field on one side only shifts every later read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(guid)
        out.writeString(id)
        out.writeString(name)
        out.writeString(description)
        cost.writeToParcel(out, flags)
        out.writeInt(if (isActive) 1 else 0)
        out.writeInt(if (isPurchaseAvailable) 1 else 0)
        out.writeInt(if (isPersonalized) 1 else 0)
        // A leading int flag tells the reader whether a Promotion follows: 0 means null and
        // nothing more is written, 1 means the promotion's own fields come next.
        if (promotion == null) out.writeInt(0) else {
            out.writeInt(1)
            promotion.writeToParcel(out, flags)
        }
    }

    class Creator : Parcelable.Creator<MarketProduct> {
        /**
         * The not-null assertions hold because writeToParcel stores these four non-null strings;
         * any nonzero int reads back as true, matching the 1 or 0 written.
         */
        override fun createFromParcel(source: Parcel): MarketProduct = MarketProduct(
            guid = source.readString()!!,
            id = source.readString()!!,
            name = source.readString()!!,
            description = source.readString()!!,
            cost = Cost.CREATOR.createFromParcel(source),
            isActive = source.readInt() != 0,
            isPurchaseAvailable = source.readInt() != 0,
            isPersonalized = source.readInt() != 0,
            promotion = if (source.readInt() != 0) Promotion.CREATOR.createFromParcel(source)
            else null
        )

        override fun newArray(size: Int): Array<MarketProduct?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks up a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MarketProduct> = Creator()
    }
}
