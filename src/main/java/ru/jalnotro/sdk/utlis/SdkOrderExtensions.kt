package ru.jalnotro.sdk.utlis

import android.content.Intent
import ru.jalnotro.pay.ipc.entity.SdkOrder

private const val EXTRA_MARKET_APP_ID = "app_id"

private const val EXTRA_MARKET_PRODUCT_TYPE = "product_type"

private const val EXTRA_MARKET_PRODUCT_ID = "product_id"

private const val EXTRA_MARKET_SDK_ORDER_ID = "sdk_order_id"

private const val EXTRA_MARKET_SDK_VERSION_CODE = "sdk_version_code"

private const val EXTRA_OBFUSCATED_ACCOUNT_ID = "obfuscated_account_id"

private const val EXTRA_OBFUSCATED_PROFILE_ID = "obfuscated_profile_id"

private val EXTRA_ORDER_KEYS = listOf(
    EXTRA_MARKET_APP_ID,
    EXTRA_MARKET_SDK_ORDER_ID,
    EXTRA_MARKET_PRODUCT_TYPE,
    EXTRA_MARKET_PRODUCT_ID,
    EXTRA_MARKET_SDK_VERSION_CODE
)

fun Intent.getOrder(): SdkOrder? {
    return if (hasOrderParams()) {
        val appId = extras?.getString(EXTRA_MARKET_APP_ID) ?: ""
        val orderId = extras?.getString(EXTRA_MARKET_SDK_ORDER_ID) ?: ""
        val productId = extras?.getString(EXTRA_MARKET_PRODUCT_ID) ?: ""
        // Bundle.getInt returns 0 when the value is not an Int, so a product type stored under
        // another type reads as 0.
        val productType = extras?.getInt(EXTRA_MARKET_PRODUCT_TYPE) ?: 0
        val versionCode = extras?.getInt(EXTRA_MARKET_SDK_VERSION_CODE) ?: 0
        val obfuscatedAccountId = extras?.getString(EXTRA_OBFUSCATED_ACCOUNT_ID)
        val obfuscatedProfileId = extras?.getString(EXTRA_OBFUSCATED_PROFILE_ID)

        SdkOrder(
            appId,
            orderId,
            productId,
            productType,
            versionCode,
            obfuscatedAccountId,
            obfuscatedProfileId
        )
    } else {
        null
    }
}

private fun Intent.hasOrderParams(): Boolean {
    val bundle = extras ?: return false
    // For example, an intent holding only app_id and product_id returns false, and so does one
    // with no extras at all.
    return EXTRA_ORDER_KEYS.all { bundle.containsKey(it) }
}

fun Intent.putOrder(sdkOrder: SdkOrder) {
    putExtra(EXTRA_MARKET_APP_ID, sdkOrder.appId)
    putExtra(EXTRA_MARKET_SDK_ORDER_ID, sdkOrder.sdkOrderId)
    putExtra(EXTRA_MARKET_PRODUCT_TYPE, sdkOrder.productType)
    putExtra(EXTRA_MARKET_PRODUCT_ID, sdkOrder.productId)
    putExtra(EXTRA_MARKET_SDK_VERSION_CODE, sdkOrder.sdkVersionCode)
    // Passing a null String still adds the key, so the bundle then holds an entry whose value
    // reads back as null.
    putExtra(EXTRA_OBFUSCATED_ACCOUNT_ID, sdkOrder.obfuscatedAccountId)
    putExtra(EXTRA_OBFUSCATED_PROFILE_ID, sdkOrder.obfuscatedProfileId)
}
