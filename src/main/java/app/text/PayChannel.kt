/*
 * Defines the contract a payment channel implements. A channel is set up through init with an id,
 * a context and ChannelInitParams, and that call may throw ChannelInitializeException. After that
 * it starts payments whose outcome goes back through PurchaseCallback. It also takes URI callbacks
 * from outside, activity resume and pause hooks, recovery checks and purchase confirmation.
 */
package app.text

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.renrinex.android.asdk.base.ChannelInitializeException
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener

interface PayChannel {
    fun getId(): Long

    //初始化
    @Throws(ChannelInitializeException::class)
    fun init(pid: Long, context: Context, params: ChannelInitParams)

    //支付
    fun pay(context: Context, payment: Payment, callback: PurchaseCallback)

    /**
     * pay chanel支持在商户app内不依赖activity进行外部回调
     */
    fun onOutsidePayCallback(context: Context, uri: Uri)


    /*
        下边两个方法用以处理sdk在onPause或onResume时处理activity生命周期, 比如刷新或回收页面等操作
     */
    fun onActivityResume(activity: Activity)
    fun onActivityPause(activity: Activity)

    /**
     * 检查需要恢复的订单。
     */
    fun checkPurchasesNeedRecover()

    /**
     * 订单确认兑货
     */
    fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener)
}
