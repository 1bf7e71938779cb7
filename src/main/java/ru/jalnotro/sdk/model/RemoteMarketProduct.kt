/*
 * Represents one product entry that Gson decodes from JSON, with SerializedName mapping each JSON
 * key to a property. The JSON key "id" fills guid while "custom_id" fills id, so the two must not
 * be mixed up when building lookups. equals and hashCode compare every field, including the
 * nullable promotion.
 */
package ru.jalnotro.sdk.model

import com.google.gson.annotations.SerializedName
import ru.jalnotro.sdk.model.networkrequest.PromotionResponse
import java.math.BigDecimal

data class RemoteMarketProduct(
    @SerializedName("id")
    val guid: String,
    @SerializedName("custom_id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("price")
    val price: BigDecimal,
    @SerializedName("description")
    val description: String,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("promotion")
    val promotion: PromotionResponse?
) {

    /**
     * isActive contributes 1 or 0 and a null promotion contributes 0; each step multiplies by 31
     * and wraps on Int overflow.
     */
    override fun hashCode(): Int = (((((guid.hashCode() * 31 +
            id.hashCode()) * 31 +
            name.hashCode()) * 31 +
            price.hashCode()) * 31 +
            description.hashCode()) * 31 +
            (if (isActive) 1 else 0)) * 31 +
            (promotion?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteMarketProduct) return false
        if (guid != other.guid) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (price != other.price) return false
        if (description != other.description) return false
        if (isActive != other.isActive) return false
        return promotion == other.promotion
    }
}
