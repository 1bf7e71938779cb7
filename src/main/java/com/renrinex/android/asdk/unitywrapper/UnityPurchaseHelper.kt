/*
 * Bridges Unity calls to ASDKManager and reports each asynchronous result back to Unity through
 * UnitySendMessage, always to the same receiver object. Each entry point logs the call and, where
 * the SDK needs an activity, passes UnityPlayer.currentActivity. It then installs a listener whose
 * success and failure callbacks serialize their results with JsonUtils.json. Failures become
 * ErrorEntity JSON through toErrorEntity. init builds the SDK config and also routes SDK log lines
 * to Unity.
 */
package com.renrinex.android.asdk.unitywrapper

import Logs.Logger2
import android.util.Log
import com.unity3d.player.UnityPlayer
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.base.LoginUserInfo
import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.SDKInitConfig
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.Product
import kotlinx.serialization.encodeToString

object UnityPurchaseHelper {
	private val TAG = "unity_asdk_android"
	/**
	 * Name of the Unity GameObject that receives every message sent here; the constants below are
	 * method names called on it, so they must match the Unity side exactly.
	 */
	private val CALLBACKOBJ = "ASDKUnityPay.CallBackUtils"
	private val GETPRODUCTSONSUCCEED = "GetProductsOnSucceed"
	private val GETPRODUCTSONFAILED = "GetProductsOnFailed"
	private val PURCHASEPRODUCTFAILED = "PurchaseProductFailed"
	private val PURCHASEPRODUCTSUCCESS = "PurchaseProductSuccess"
	private val LOGINONSUCCEED = "LoginOnSucceed"
	private val LOGINONFAILED = "LoginOnFailed"
	private val LOGGEDCALLBACK = "LoggedCallBack"

	@JvmStatic
	private val logger: Logger2 = LoggerFactory.getLogger(TAG)

	@JvmStatic
	@Throws(Exception::class)
	fun init(appId: String, isDebug: Boolean) {
		Log.i(TAG, "init ${appId}, ${isDebug}")
		val config = SDKInitConfig.Builder(appId)
			.setDebug(isDebug)
			.setLogCallback { level, tag, msg ->
				// Forward non-empty SDK log lines to the Unity side
				if (!msg.isNullOrEmpty())
					// Each forwarded line reaches Unity as a LogItem JSON object holding level,
					// tag and message.
					UnityPlayer.UnitySendMessage(CALLBACKOBJ, LOGGEDCALLBACK, JsonUtils.json.encodeToString(LogItem(level, tag!!, msg)))
			}
			.build()
		// The SDK gets the Unity activity that is current at the moment init runs.
		ASDKManager.init(UnityPlayer.currentActivity, config)
		Log.i(TAG, "init success ${appId}, ${isDebug}")
	}

	@JvmStatic
	fun getUserid(): String {
		Log.i(TAG, "getUserid call.")
		return ASDKManager.getUserid()
	}

	@JvmStatic
	fun setUserid(userId: String) {
		Log.i(TAG, "setUserId call.$userId")
		ASDKManager.setUserid(userId)
	}

	@JvmStatic
	fun getProducts(ids: String) {
		Log.i(TAG, "call getProducts, ids: $ids")
		// ids arrives as one string and is split into a list by ConvertHelper.convertStr2List,
		// which sets the accepted format.
		ASDKManager.getProducts(ConvertHelper.convertStr2List(ids), object : ValueGetListener<List<Product>> {
			override fun onSucceed(value: List<Product>) {
				// Each Product is mapped to NewProduct (id, name, desc, logo, price, unit), so
				// Unity always gets the same JSON shape; an empty result still sends an empty JSON
				// array.
				val newProducts = mutableListOf<NewProduct>()
				for (product in value) {
					newProducts.add(product.convertNewProduct())
				}
				val json = JsonUtils.json.encodeToString(newProducts)
				Log.i(TAG, "getProducts success, $json")
				UnityPlayer.UnitySendMessage(CALLBACKOBJ, GETPRODUCTSONSUCCEED, json)
			}

			override fun onFailed(throwable: Throwable) {
				val errRes = throwable.toErrorEntity()
				val json = JsonUtils.json.encodeToString(errRes)
				Log.i(TAG, "getProducts fail. $json")
				UnityPlayer.UnitySendMessage(CALLBACKOBJ, GETPRODUCTSONFAILED, json)
			}
		})
	}

	@JvmStatic
	fun purchaseProduct(orderId: String, productId: String) {
		Log.i(TAG, "call purchaseProduct, orderId: $orderId, productId: $productId")
		ASDKManager.purchaseProduct(
			UnityPlayer.currentActivity,
			orderId, productId,
			object : PublicPurchaseListener {
				override fun onSucceed(orderId: String) {
					Log.i(TAG, "getProducts success, orderId: $orderId")
					// This success message carries the plain order id string rather than JSON,
					// unlike the other callbacks.
					UnityPlayer.UnitySendMessage(CALLBACKOBJ, PURCHASEPRODUCTSUCCESS, orderId)
				}

				override fun onFailed(error: Throwable) {
					// For example, an IllegalStateException with a null message becomes an
					// ErrorEntity with type java.lang.IllegalStateException and an empty message.
					val errRes = error.toErrorEntity()
					val json = JsonUtils.json.encodeToString(errRes)
					Log.i(TAG, "getProducts fail. $json")
					UnityPlayer.UnitySendMessage(CALLBACKOBJ, PURCHASEPRODUCTFAILED, json)
				}
			}
		)
	}

	@JvmStatic
	fun login() {
		Log.i(TAG, "call login")
		ASDKManager.login(UnityPlayer.currentActivity, object : LoginListener {
			override fun onSucceed(loginId: String, loginUserInfo: LoginUserInfo) {
				// accessToken and the other user fields go into the JSON sent to Unity, but only
				// openId is written to the Android log.
				val json = JsonUtils.json.encodeToString(loginUserInfo.convertNewLoginUserInfo())
				Log.i(TAG, "login success, openId: ${loginUserInfo.openId}")
				UnityPlayer.UnitySendMessage(CALLBACKOBJ, LOGINONSUCCEED, json)
			}

			// loginId is not passed on; Unity receives only the ErrorEntity JSON.
			override fun onFailed(loginId: String, error: Throwable) {
				val errRes = error.toErrorEntity()
				val json = JsonUtils.json.encodeToString(errRes)
				Log.i(TAG, "login fail. $json")
				UnityPlayer.UnitySendMessage(CALLBACKOBJ, LOGINONFAILED, json)
			}
		})
	}
}
