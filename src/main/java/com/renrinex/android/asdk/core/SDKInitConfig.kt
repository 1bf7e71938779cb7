package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.core.log.LoggedCallBack

/**
 * SDK 初始化配置类，通过 [Builder] 构建。
 *
 * ### 使用示例
 * ```kotlin
 * val config = SDKInitConfig.Builder("your-app-id")
 *     .setDebug(BuildConfig.DEBUG)
 *     .build()
 * ```
 */
class SDKInitConfig private constructor(
    val appId: String,
    val logCallback: LoggedCallBack?,
    val isDebug: Boolean,
) : ASDKPublic {

    /**
     * SDKInitConfig 建造者。
     *
     * @param appId 应用 ID（必填）
     */
    class Builder(private val appId: String) : ASDKPublic {
        /**
         * Stays null unless setLogCallback is called.
         */
        private var logCallback: LoggedCallBack? = null
        /**
         * Debug mode is off unless setDebug(true) is called.
         */
        private var debug: Boolean = false

        /**
         * 设置 DEBUG 模式。
         *
         * @param debug true 开启，false 关闭（默认 false）
         */
        fun setDebug(debug: Boolean): Builder {
            // Each setter returns this so calls can be chained before build().
            this.debug = debug
            return this
        }

        /**
         * 设置日志回调。
         *
         * @param logCallback 自定义日志回调
         */
        fun setLogCallback(logCallback: LoggedCallBack?): Builder {
            this.logCallback = logCallback
            return this
        }

        /**
         * build() does not check appId, and each call makes a new config from the current builder
         * values.
         */
        fun build(): SDKInitConfig {
            return SDKInitConfig(this.appId, this.logCallback, this.debug)
        }
    }
}
