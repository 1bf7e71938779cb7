/*
 * Builds purchase-flow analytics events and posts each one through BriviRoHelper.postCustomEvent
 * as an event name plus a String-to-Any map. Most report methods start from fillErrorFields, so a
 * null Throwable marks success with return_code "0", then add order, product and channel
 * identifiers. The first access to PurchaseReporter runs its initializer. That initializer hooks
 * both lifecycle listeners into ASDKAppLifecycleManager and starts a heartbeat loop that reports
 * the seconds elapsed since that first access.
 */
package app.purchase.report

import app.asdk.FetchMode
import app.briviro.BriviRoHelper
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager
import com.renrinex.android.asdk.core.net.entity.GetPayListRsp
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PurchaseReporter {

    /**
     * Epoch seconds captured when the object is first initialized; it is declared before init, so
     * it is set before the first heartbeat reads it.
     */
    val startTime = System.currentTimeMillis() / 1000

    init {
        // The foreground listener goes through the manager's add method, but the background
        // listener is added straight to the backgroundListeners collection below.
        ASDKAppLifecycleManager.addForegroundListener(ForegroundListener())
        val backgroundListener = BackgroundListener()
        val listeners = ASDKAppLifecycleManager.backgroundListeners
        ASDKAppLifecycleManager.logger.info(
            "addOutListener callback len: {}. addIsBackgroundListen {}",
            listeners.size,
            backgroundListener
        )
        if (!listeners.contains(backgroundListener)) {
            listeners.add(backgroundListener)
        }
        // Heartbeat report once a minute
        CoroutineScope(Dispatchers.IO).launch {
            // Reports once right away, then every 60 s on the IO dispatcher; no reference to this
            // scope is kept, so nothing shown stops the loop.
            reportHeartbeat()
            delay(60000)
            while (true) {
                reportHeartbeat()
                delay(60000)
            }
        }
    }

    fun reportPayChannelList(rsp: GetPayListRsp?, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        // channels_size falls back to 0 when rsp or its channels are null.
        map["channels_size"] = rsp?.channels?.size ?: 0
        rsp?.also {
            // Sorted values are rendered with List.toString, e.g. ids 7 and 3 give "[3, 7]"; a
            // null or empty channel list gives "", and without rsp both keys are absent.
            map["pay_channel_class_name_list"] = it.channels?.takeIf { it.isNotEmpty() }?.map { it.className }?.sorted()?.toString() ?: ""
            map["pay_channel_channel_id_list"] = it.channels?.takeIf { it.isNotEmpty() }?.map { it.id }?.sorted()?.toString() ?: ""
        }
        BriviRoHelper.postCustomEvent("get_pay_channel_list", map)
    }

    fun reportCreateOrderResult(orderId: String, productId: String, payChannelId: String, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["product_id"] = productId
        map["pay_channel_id"] = payChannelId
        BriviRoHelper.postCustomEvent("create_order_result", map)
    }

    fun reportStartConfirmPurchase(orderId: String, payChannelId: String, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["pay_channel_id"] = payChannelId
        BriviRoHelper.postCustomEvent("start_confirm_purchase", map)
    }

    fun reportInitResult(e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        BriviRoHelper.postCustomEvent("asdk_init_result", map)
    }

    fun reportChannelInit(className: String, payChannelId: String, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["pay_channel_class_name"] = className
        map["pay_channel_id"] = payChannelId
        BriviRoHelper.postCustomEvent("channel_init_result", map)
    }

    fun reportGetProducts(productIds: List<String>, rsp: GetProductRsp?, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["request_list"] = productIds.sorted().toString()
        // result_size and result_products_list are set only for a non-empty products map, whose
        // values supply the sorted ids; request_list is always present.
        rsp?.products?.takeIf { it.isNotEmpty() }?.also {
            map["result_size"] = it.size
            map["result_products_list"] = it.values.map { it.id }.sorted().toString()
        }
        BriviRoHelper.postCustomEvent("get_products", map)
    }

    /**
     * With only the ids passed, the defaults make this a success report: return_code "0", empty
     * error fields and an empty unconfirmed_order_list.
     */
    fun reportPurchaseResult(orderId: String, productId: String, payChannelId: String, e: Throwable? = null, unconfirmedOrders: String = "") {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["product_id"] = productId
        map["pay_channel_id"] = payChannelId
        map["unconfirmed_order_list"] = unconfirmedOrders
        BriviRoHelper.postCustomEvent("purchase_result", map)
    }

    fun reportPaymentResult(orderId: String, productId: String, payChannelId: String, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["product_id"] = productId
        map["pay_channel_id"] = payChannelId
        BriviRoHelper.postCustomEvent("payment_result", map)
    }

    fun reportVerifyStart(orderId: String, productId: String, source: FetchMode, payChannelId: String, channelOrderId: String, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["product_id"] = productId
        // source is recorded by the FetchMode constant's name.
        map["source"] = source.name
        map["pay_channel_id"] = payChannelId
        map["channel_order_Id"] = channelOrderId
        BriviRoHelper.postCustomEvent("verify_start_result", map)
    }

    fun reportVerifyResult(orderId: String, productId: String, source: FetchMode, payChannelId: String, payStatus: Int?, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        map["order_id"] = orderId
        map["product_id"] = productId
        map["source"] = source.name
        map["pay_channel_id"] = payChannelId
        // The map holds only non-null values, so a missing payStatus is stored as "".
        map["pay_status"] = payStatus ?: ""
        BriviRoHelper.postCustomEvent("verify_result", map)
    }

    fun reportSdkConfirmPurchase(purchase: Purchase, source: FetchMode, e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        // The identifiers come from the Purchase itself rather than from separate arguments.
        map["order_id"] = purchase.orderId
        map["source"] = source.name
        map["product_id"] = purchase.productId
        map["pay_channel_id"] = purchase.channelId
        BriviRoHelper.postCustomEvent("sdk_confirm_purchase_result", map)
    }

    fun reportInitContextResult(e: Throwable?) {
        val map = mutableMapOf<String, Any>().fillErrorFields(e)
        BriviRoHelper.postCustomEvent("init_context_result", map)
    }

    /**
     * Takes the code and message as ready-made strings instead of a Throwable, so this event has
     * no error_stack, and both default to "".
     */
    fun reportOrderRecover(orderId: String, recoveredStatus: Int, returnCode: String = "", errMsg: String = "") {
        val map = mutableMapOf<String, Any>(
            "order_id" to orderId,
            "return_code" to returnCode,
            "recovered_status" to recoveredStatus,
        )
        map["error_msg"] = errMsg
        BriviRoHelper.postCustomEvent("order_recover", map)
    }

    fun reportHeartbeat() {
        val map = mutableMapOf<String, Any>()
        // Whole seconds since startTime, e.g. startTime 1000 and now 1090 give duration 90.
        map["duration"] = System.currentTimeMillis() / 1000 - startTime
        BriviRoHelper.postCustomEvent("heartbeat", map)
    }

    /**
     * Like reportOrderRecover, this skips fillErrorFields and records the caller's returnCode
     * string.
     */
    fun reportChannelPayPageLaunch(payChannelId: Long, returnCode: String, costTime: Long) {
        BriviRoHelper.postCustomEvent("channel_pay_page_launch_result", mutableMapOf<String, Any>(
            "return_code" to returnCode,
            "pay_channel_id" to payChannelId,
            "cost_time" to costTime
        ))
    }

    fun reportStoreLaunchDialogClick(confirmed: Boolean) {
        // click_type is 0 when the dialog was confirmed and 1 otherwise; target_package_name is a
        // fixed string.
        BriviRoHelper.postCustomEvent("store_launch_dialog_click", mutableMapOf<String, Any>(
            "target_package_name" to "ru.vk.store",
            "click_type" to if (confirmed) {
                0
            } else {
                1
            }
        ))
    }
}
