/*
 * Holds the SDK settings, filled in through the nested Builder. Every property except environment
 * has a private setter, so only the Builder writes those. build() checks the three required fields
 * and supplies DefaultDeviceInfoAdapter when none was set. The Builder mutates a single instance
 * and returns that same object from every build(), so setter calls made after build() still change
 * the config already handed out.
 */
package com.tencent.tddiag

import com.tencent.tddiag.protocol.DeviceInfoAdapter
import com.tencent.tddiag.protocol.LoggerAdapter
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * TDDiag SDK初始化配置，使用方法(kotlin)：
 * ```
 * TDDiag.initialize(context, TDDiagConfig.Builder()
 *     .setAppId("YOUR_APP_ID")
 *     .setAppKey("YOUR_APP_KEY")
 *     .setLoggerAdapter(MyLogger())
 *     .build())
 * ```
 *
 * Java写法：
 * ```
 * TDDiag.initialize(context, new TDDiagConfig.Builder()
 *         .setAppId("YOUR_APP_ID")
 *         .setAppKey("YOUR_APP_KEY")
 *         .setLoggerAdapter(new MyLogger())
 *         .build());
 * ```
 */
class TDDiagConfig {

    /**
     * Preset base addresses for setEnvironment. Each ends with a slash, so each one passes the
     * pattern check there.
     */
    companion object {
        const val ENV_PRO = "https://pro.bugly.qq.com/"
        const val ENV_NORMAL = "https://content.rconfig.qq.com/"
        const val ENV_OVERSEAS = "https://android.bugly.tencent.com/"
        const val ENV_TEST = "https://t.rconfig.qq.com/"
        const val ENV_REMOTE_TEST = "http://remote-test.example/"
    }

    /**
     * 必选，未设置时build()会抛出IllegalStateException
     */
    lateinit var appId: String
        private set
    /**
     * 必选，未设置时build()会抛出IllegalStateException
     */
    lateinit var appKey: String
        private set
    var appVersion: String? = null
        private set
    /**
     * 可选，实现DeviceInfoAdapter接口，提供设备相关信息，默认为DefaultDeviceInfoAdapter
     */
    lateinit var deviceInfoAdapter: DeviceInfoAdapter
        private set
    /**
     * 环境选择，在TDDiagConfig.Builder.setEnvironment()中会做合法性校验
     */
    var environment: String = ENV_NORMAL
    /**
     * 被视为重点的标签集合
     */
    var importantLabels: Set<String>? = null
        private set
    /**
     * 必选，实现LoggerAdapter接口
     */
    lateinit var loggerAdapter: LoggerAdapter
        private set
    /**
     * 流量配额, first:总限额 second:计费网络限额
     */
    var trafficQuota: Pair<Long, Long>? = null
        private set
    /**
     * 次数限制, first:限额 second:单位时间(毫秒)
     */
    var countLimit: Pair<Long, Long>? = null
        private set

    class Builder {

        private val config = TDDiagConfig()

        fun build(): TDDiagConfig {
            // check throws IllegalStateException with the given message when a required lateinit
            // field was never assigned.
            check(config::appId.isInitialized) { "appId must set" }
            check(config::appKey.isInitialized) { "appKey must set" }
            check(config::loggerAdapter.isInitialized) { "loggerAdapter must set" }
            // The only optional lateinit field; it is defaulted here rather than failing.
            if (!config::deviceInfoAdapter.isInitialized) {
                config.deviceInfoAdapter = DefaultDeviceInfoAdapter()
            }
            return config
        }

        fun setAppId(appId: String): Builder {
            config.appId = appId
            return this
        }

        fun setAppKey(appKey: String): Builder {
            config.appKey = appKey
            return this
        }

        fun setAppVersion(appVersion: String): Builder {
            config.appVersion = appVersion
            return this
        }

        fun setDeviceInfoAdapter(deviceInfoAdapter: DeviceInfoAdapter): Builder {
            config.deviceInfoAdapter = deviceInfoAdapter
            return this
        }

        fun setEnvironment(env: String): Builder {
            check(Pattern.matches("https?://.+/", env))
            config.environment = env
            return this
        }

        fun setImportantLabels(vararg labels: String): Builder {
            // Duplicates collapse. Calling it with no labels stores an empty set, not null.
            config.importantLabels = setOf(*labels)
            return this
        }


        fun setLoggerAdapter(loggerAdapter: LoggerAdapter): Builder {
            config.loggerAdapter = loggerAdapter
            return this
        }

        fun setTrafficQuota(total: Long, metered: Long): Builder {
            // Requires total >= metered > 0. For example, (100, 50) is accepted, while (50, 100)
            // and (0, 0) throw.
            check(total >= metered) { "expect total >= metered" }
            check(metered > 0) { "expect metered > 0" }
            config.trafficQuota = total to metered
            return this
        }

        fun setUploadCountLimit(limit: Long, period: Long, timeUnit: TimeUnit): Builder {
            check(limit > 0) { "expect limit > 0" }
            check(period > 0) { "expect period > 0" }
            // The period is stored in milliseconds: (5, 1, TimeUnit.HOURS) stores 5 to 3600000.
            config.countLimit = limit to timeUnit.toMillis(period)
            return this
        }
    }

}
