package com.renrinex.android.asdk.core.database.model

// 订单结果
// 订单结果会被保存到数据库中
object PurchaseStatus {
    // 默认值，未知结果
    const val Default = 0
    // 需要提交验证
    const val NeedSubmitVerify = 1
    // 订单已提交验证，结果未知
    const val VerifySubmitted = 2
}
