package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.Purchase
import app.asdk.FetchMode

/** 确认购买详情的简易版方法。
 * @param purchase 要确认的订单详情等。
 */
suspend fun confirmPurchaseNormal(purchase: Purchase) = ASDKManager.confirmPurchase(purchase, FetchMode.Normal)
