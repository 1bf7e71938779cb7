/*
 * Resolves the app's distribution channel name once and caches it, and also exposes a fixed
 * version string and the device's supported ABIs. The channel getter returns the cached value if
 * one is set. Otherwise, for the example app, a non-empty debug channel from preferences wins. In
 * every other case the channel is read from the installed APK file through PackChannelApk, with a
 * second reader tried when the first does not succeed. Failures give an empty string rather than
 * null, and PackChannelApk must be initialized before the first uncached read of an existing APK.
 */
package client.util

import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import app.asdk.AsdkPrefs
import app.asdk.ProcessCheck
import channel.ChannelInfo
import channel.PackChannelApk
import com.renrinex.android.asdk.core.ASDKManager
import Logs.Log2
import java.io.File

internal object ClientUtils {

    @JvmStatic
    val version: String
        get() = "1.0.7_10007_64"

    @JvmField
    var cachedChannel: String? = null

    @JvmStatic
    val channel: String
        get() {
            // A cached value, even "", is returned without reading the APK again.
            cachedChannel?.let {
                return it
            }

            val context = ASDKManager.app
            val isExampleApp = ProcessCheck.isExampleApp()
            // 如果是demo app，先从debug配置中读取渠道
            val debugChannel =
                if (isExampleApp) AsdkPrefs.getString(ASDKManager.app, "debug_apk_channel")
                else null
            // For the example app a debug channel of "x" returns "x", while an empty or missing
            // one falls through to the APK read just like any other app.
            val channel = if (!isExampleApp || debugChannel.isNullOrEmpty()) {
                val packageName = context.packageName
                var sourceFilePath: String
                try {
                    val appInfo =
                        context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                    sourceFilePath = appInfo.sourceDir
                } catch (e: Exception) {
                    e.printStackTrace()
                    sourceFilePath = ""
                }
                if (sourceFilePath.isEmpty()) {
                    ""
                } else {
                    val sourceFile = File(sourceFilePath)
                    if (sourceFile.exists()) {
                        // This check sits outside the try below, so an uninitialized
                        // PackChannelApk throws to the caller of channel instead of yielding "".
                        if (!PackChannelApk.initialized) {
                            throw RuntimeException("checkInit|PackChannelApk.init() uninitialized")
                        }
                        var channelInfo = ChannelInfo()
                        try {
                            if (!sourceFile.exists() || !sourceFile.isFile) {
                                throw Exception(
                                    String.format(
                                        "getApkChannel|apk=%s,Does not exist or is not a file",
                                        sourceFile.absolutePath
                                    )
                                )
                            }
                            channelInfo = PackChannelApk.readChannel(sourceFile)
                            // Fall back to the second reader when the first finds nothing
                            if (!channelInfo.success) {
                                channelInfo = PackChannelApk.readChannelFallback(sourceFile)
                            }
                        } catch (e: Throwable) {
                            PackChannelApk.logger.info(
                                String.format("getApkChannel|apk=%s|%s", sourceFile.absolutePath, e.message)
                            )
                        }
                        // A null channel from the reader becomes "".
                        channelInfo.channel ?: ""
                    } else {
                        ""
                    }
                }
            } else {
                debugChannel
            }
            Log2.log("ClientUtilsLog", "readChanel: $channel")
            // channel is never null on either branch, so the result is cached even when empty and
            // a failed read is not retried on later calls.
            channel?.let {
                cachedChannel = it
            }

            if (TextUtils.isEmpty(cachedChannel) && ProcessCheck.isExampleApp()) {
                cachedChannel = ""
            }
            return cachedChannel ?: ""
        }

    @JvmStatic
    fun getSupportedAbis(): Array<String> {
        // The platform returns this list ordered by preference, most preferred ABI first.
        return Build.SUPPORTED_ABIS
    }
}
