/*
 * Supplies client-identity values: the OS brand, detected once by reflection; a User-Agent that is
 * built lazily and then cached; and the device ABI list.
 */
package app.asdk

import android.os.Build
import kotlin.jvm.JvmStatic
import okhttp3.Request

object SdkInfo {
    val baseUserAgent = "examplegames/asdk/" + "1.0.7"
    var userAgentCache: String? = null

    val lock = Any()

    var isHarmonyOs: Boolean? = null

    /**
     * The first result is cached in isHarmonyOs. Returns "harmony" only when the reflected getOsBrand
     * returns "harmony"; a missing class or any reflection error means "android".
     */
    @JvmStatic
    fun getOsBrand(): String {
        val cached = isHarmonyOs
        if (cached != null) {
            return if (cached) "harmony" else "android"
        }

        val result = try {
            val clazz = Class.forName("com.huawei.system.BuildEx")
            val method = clazz.getMethod("getOsBrand")
            "harmony" == method.invoke(clazz)
        } catch (e: Exception) {
            false
        }

        isHarmonyOs = result
        return if (result) "harmony" else "android"
    }

    val userAgent: String?
        get() {
            // 仅当缓存为空时加锁
            if (userAgentCache == null) {
                // Double-checked: the second null test inside the lock keeps two first callers
                // from both building the value.
                synchronized(lock) {
                    if (userAgentCache == null) {
                        val sysUserAgent = System.getProperty("http.agent")
                        // A missing or empty http.agent property gives baseUserAgent alone.
                        if (sysUserAgent == null || sysUserAgent.isEmpty()) {
                            userAgentCache = baseUserAgent
                        } else {
                            // Example: a system agent X becomes "X; " followed by baseUserAgent.
                            val newUserAgent = sysUserAgent + "; " + baseUserAgent
                            // An IllegalArgumentException from header() on disallowed characters
                            // lands in the catch, and the plain baseUserAgent is used instead.
                            try {
                                // 验证HeaderValue格式（断言作用）
                                Request.Builder().header("User-Agent", newUserAgent)
                                userAgentCache = newUserAgent
                            } catch (e: Exception) {
                                userAgentCache = baseUserAgent
                            }
                        }
                    }
                }
            }
            return userAgentCache
        }

    /**
     * Read from Build on every access, not cached.
     */
    val supportedAbis: Array<String>
        get() = Build.SUPPORTED_ABIS
}
