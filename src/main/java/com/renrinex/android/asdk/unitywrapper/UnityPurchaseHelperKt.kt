@file:JvmName("UnityPurchaseHelperKt")

package com.renrinex.android.asdk.unitywrapper

import com.renrinex.android.asdk.base.LoginUserInfo
import com.renrinex.android.asdk.core.net.entity.Product

/**
 * type is the exception's fully qualified class name. A null message becomes an empty string, so
 * message is never null.
 */
fun Throwable.toErrorEntity():ErrorEntity{
	return ErrorEntity(
		type = this.javaClass.name,
		message = this.message?:""
	)
}
fun Product.convertNewProduct(): NewProduct{
	return NewProduct(
		this.id,
		this.name,
		this.desc,
		this.logo,
		this.price,
		this.unit
	)
}
fun LoginUserInfo.convertNewLoginUserInfo(): NewLoginUserInfo{
	return NewLoginUserInfo(
		this.openId,
		this.accessToken,
		this.unionId,
		this.name,
		this.logo,
		this.email,
		this.phone
	)
}
