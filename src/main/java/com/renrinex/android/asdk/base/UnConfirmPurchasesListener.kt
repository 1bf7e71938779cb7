package com.renrinex.android.asdk.base

/**
 * 未确认订单的监听器。
 */
public interface UnConfirmPurchasesListener : ASDKPublic {
	/**
	 * 查找到未确认的订单时被调用，orderIds 为这些订单的ID，和[Purchase.orderId]对应。
	 */
	public fun onFound(orderIds: List<String>)
}
