/*
 * Collects debug snapshots as string maps: request headers, public parameters, config values and
 * purchases grouped by state. Each public function returns an empty map unless
 * ProcessCheck.isExampleApp() is true. In c and d, later puts overwrite earlier keys, and d tags
 * each purchase key with a label for its state.
 */
package com.renrinex.android.asdk.core

import android.content.Context

import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.database.SDKDatabase
import com.renrinex.android.asdk.core.database.model.PurchaseStatus

import app.config.RainbowConfigUtils
import app.net.HttpSender
import pay.database.PurchaseStore
import app.briviro.BriviRoHelper
import app.asdk.ProcessCheck

object z : ASDKPublic {

    @JvmStatic
    fun putPurchaseEntries(purchaseList: List<Purchase>, map: MutableMap<String, String>, extraTitle: String){
        if (!ProcessCheck.isExampleApp()) return
        // The key is the orderId, a newline and the bracketed label, so one order found in two
        // lists gives two entries. The value is Purchase.toString().
        purchaseList.forEach { map[it.orderId + "\n【" + extraTitle + "】"]  = it.toString() }
    }

    @JvmStatic
    fun a(): Map<String, String> {
        if (!ProcessCheck.isExampleApp()) return mutableMapOf()
        val map = mutableMapOf<String, String>()
        // Header pairs from a built request go in first, and getHeaders then overwrites any header
        // with the same name.
        HttpSender.getBuilder("https:/www.baidu.com").build().headers.forEach {
            map[it.first] = it.second
        }
        map.putAll(HttpSender.getHeaders("hello-test"))
        return map
    }

    @JvmStatic
    fun b(): Map<String, String> {
        if (!ProcessCheck.isExampleApp()) return mutableMapOf()
        return BriviRoHelper.publicParams
    }

    @JvmStatic
    fun c(): Map<String, String> {
        if (!ProcessCheck.isExampleApp()) return mutableMapOf()
        val map = mutableMapOf<String, String>()
        val memoryRainbowConfigs = HashMap<String, String>()
        memoryRainbowConfigs.putAll(RainbowConfigUtils.spCache)
        // Entries in cache replace spCache entries with the same key. Shared preferences come next
        // and getNowConfigs last, so a key present in all of them ends with the value from
        // getNowConfigs.
        memoryRainbowConfigs.putAll(RainbowConfigUtils.cache)
        map.putAll(memoryRainbowConfigs)
        map.putAll(
            ASDKManager.app.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).all
                .map { it.key to it.value.toString() }.toMap()
        )
        map.putAll(ASDKManager.getNowConfigs())
        return map
    }

    @JvmStatic
    fun d(): Map<String, String> {
        if (!ProcessCheck.isExampleApp()) return mutableMapOf()
        val map = mutableMapOf<String, String>()
        PurchaseStore.apply {
            putPurchaseEntries(listUnconfirmedPurchases(),map, "核验成功，未确认收款")
            putPurchaseEntries(listPaidPurchases(), map, "未核验")
            val sdkDatabase: SDKDatabase? = database
            // Throws IllegalArgumentException when database is null, which discards the entries
            // already gathered.
            require(sdkDatabase != null)
            putPurchaseEntries(sdkDatabase.purchaseDao().listPurchasesWithStatus(PurchaseStatus.VerifySubmitted).map { it.toPurchase() } , map, "已提交核验")
        }
        return map
    }
}
