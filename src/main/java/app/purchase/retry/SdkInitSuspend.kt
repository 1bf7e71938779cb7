/*
 * Initializes the SDK in stages, each of which must succeed before the next. The stages are the
 * init request with its encryption data, then the context check on the signing values, then the
 * pay channel setup, whose callback reports the outcome. Along the way it merges returned hosts
 * into HostRegistry, replaces candidate packages and login methods, and posts start-up events.
 * Remote config and the web channel plugin config are loaded once the pay channel step has been
 * started, whatever its result.
 */
package app.purchase.retry

import android.content.Context
import android.content.res.AssetManager
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tencent.qmsp.sdk.u.U
import com.renrinex.android.asdk.base.ASDKNotInitializedException
import com.renrinex.android.asdk.base.InitContextCheckException
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.SDKInitConfig
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import app.asdk.JsonMapUtil
import app.purchase.report.AppHolder
import app.purchase.report.PurchaseReporter
import host.HostRegistry
import app.briviro.BriviRoHelper
import app.login.manager.LoginManager
import app.login.manager.LoginMethodComparator
import app.pay.webview.WebChannelPluginManager

/**
 * Every failure path below sets lastInitError, reports the error and calls initCallBack with false
 * before returning. On success, initCallBack is called from the pay channel callback instead.
 */
suspend fun ASDKManager.sdkInit(
    initCallBack: ((Boolean) -> Unit)?,
    config: SDKInitConfig
) {
    refreshDeviceInfo()

    // A failed init call is reported and stored in lastInitError, then becomes null through getOrNull
    // so the check below stops here.
    val sdkInitRsp = runCatching {
        // A successful call is also reported, with null as the error, before the response is
        // checked for content.
        service.initSdk().also { PurchaseReporter.reportInitResult(null) }
    }.onFailure {
        logger.error("init error. $it")
        PurchaseReporter.reportInitResult(it)
        lastInitError = it
    }.getOrNull()

    val encryptionInfo = sdkInitRsp?.encryption
    // A response without encryption data counts as failed even though the request succeeded. When
    // the request itself failed, this branch overwrites the error stored above with the empty-info
    // exception.
    if (sdkInitRsp == null || encryptionInfo == null) {
        initJob = null
        lastInitError = Exception("app info empty")
        logger.error("init error. result empty.")
        initCallBack?.invoke(false)
        return
    }

    sdkInitRsp.apply {
        logger.info("init method success.")
        // The list is cleared first and then refilled, so it is replaced rather than merged, and a
        // null packageNames leaves it empty.
        candidatePackages.clear()
        packageNames?.also { candidatePackages.addAll(it) }
        if (!hosts?.biz.isNullOrEmpty()) {
            hosts?.biz?.also {
                for (host in it) {
                    // Hosts are appended only when absent, so repeated inits keep earlier hosts
                    // and add no duplicates. An empty or null list only logs an error.
                    if (!HostRegistry.bizHosts.contains(host)) {
                        HostRegistry.bizHosts.add(host)
                    }
                }
            }
        } else {
            HostRegistry.logger.error("biz host is null.")
        }
        if (!hosts?.beaconReport.isNullOrEmpty()) {
            hosts?.beaconReport?.also {
                for (host in it) {
                    if (!HostRegistry.reportHosts.contains(host)) {
                        HostRegistry.reportHosts.add(host)
                    }
                }
            }
        } else {
            HostRegistry.logger.error("report host is null.")
        }

        HostRegistry.logger.debug(
            "1: ${HostRegistry.mainHosts} 2: ${HostRegistry.bizHosts} 3: ${HostRegistry.reportHosts}"
        )

        // The first start is remembered in shared preferences
        val context = AppHolder.app
        // On the first run the flag is absent and reads false, so isFirstActive is true and the
        // event sends 1. The flag is then saved with commit, synchronously, so later runs send 0.
        val isFirstActive = !context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            .getBoolean("first_in", false)
        context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).edit()
            .putBoolean("first_in", true).commit()
        val properties = mutableMapOf<String, String>()
        properties["is_first_active"] = when (isFirstActive) {
            true -> "1"
            else -> "0"
        }
        BriviRoHelper.postCustomEvent("start_up", properties)
        BriviRoHelper.postCustomEvent("turn_foreground", mutableMapOf())

        // Only a non-empty list replaces the stored login methods. A null or empty list keeps the
        // previous ones, which are still logged below.
        loginMethodList?.let {
            if (it.isNotEmpty()) {
                val sortedList = it.sortedWith(LoginMethodComparator())
                LoginManager.loginMethods.clear()
                LoginManager.loginMethods.addAll(sortedList)
                LoginManager.logger.info("init loginMethods-size:" + it.size)
            }
        }
        LoginManager.loginMethods.forEach {
            LoginManager.logger.info(it.toString())
        }

        // signKey is set before the context check and stays set if that check fails.
        signKey = encryptionInfo.privateKey
        try {
            // A non-null, non-empty message means the check failed, while null or empty means
            // success. Both signatures are lowercased before they are passed.
            val errorMessage = NetCore.initContext(
                app, encryptionInfo.apkSign.lowercase(), encryptionInfo.debugApkSign.lowercase()
            )
            if (!errorMessage.isNullOrEmpty()) {
                logger.warn("init context error.")
                PurchaseReporter.reportInitContextResult(InitContextCheckException(errorMessage))
                lastInitError = ASDKNotInitializedException(errorMessage)
                initJob = null
                initCallBack?.invoke(false)
                return
            }
            PurchaseReporter.reportInitContextResult(null)
        } catch (e: Throwable) {
            logger.warn("init context error. detail: $e")
            PurchaseReporter.reportInitContextResult(e)
            lastInitError = e
            initCallBack?.invoke(false)
            return
        }
        logger.info("init context success...")

        // Only this callback passes the final result, true or false, to initCallBack.
        // afterInitContextSuccess and clearing initJob happen only on success.
        fetchAndCreatePayChannel(config) { isSuccess ->
            if (isSuccess) {
                afterInitContextSuccess(config)
                initJob = null
                logger.info("init all success...")

                if (initConfig?.isDebug == true) {
                    // In debug mode only, the identifiers are read on an IO coroutine, off the
                    // caller, and logged. Any lookup that throws is logged as an empty string.
                    CoroutineScope(Dispatchers.IO).launch {
                        val androidId = try {
                            Settings.Secure.getString(
                                app.contentResolver,
                                Settings.Secure.ANDROID_ID
                            ) ?: ""
                        } catch (e: Exception) {
                            ""
                        }

                        val gaId = try {
                            AdvertisingIdClient.getAdvertisingIdInfo(app).id ?: ""
                        } catch (e: Exception) {
                            ""
                        }

                        val oaid = try {
                            U.getOAIDSync(app)
                        } catch (e: Exception) {
                            ""
                        }

                        logger.info("ASDK init succeed, your android_id=$androidId, gaid=$gaId, oaid=$oaid")
                    }
                }
            }
            initCallBack?.invoke(isSuccess)
        }
        initRemoteConfig()

        WebChannelPluginManager.initConfig()
        try {
            // A null stream skips the plugin config entirely, and use closes the stream after
            // reading.
            WebChannelPluginManager.openConfigStream(WebChannelPluginManager.configUrl)?.use { stream ->
                val text = String(stream.readBytes(), Charsets.UTF_8)
                // Keep a local copy when the config came from neither the assets nor a local file
                if (stream !is AssetManager.AssetInputStream && stream !is FileInputStream) {
                    val file = WebChannelPluginManager.getConfigFile(WebChannelPluginManager.configUrl)
                    try {
                        file.parentFile?.mkdirs()
                        // A failed write is ignored, so the configs are still parsed from the
                        // text.
                        file.writeText(text)
                    } catch (e: Throwable) {
                    }
                }
                // If decoding throws, configs and configByHost keep their previous contents,
                // because the clear below is never reached.
                WebChannelPluginManager.configs =
                    JsonMapUtil.json.decodeFromString<List<WebChannelPluginManager.WebChannelPluginConfig>?>(text)
                WebChannelPluginManager.configByHost.clear()
                // The host index is rebuilt from scratch. When two configs list the same host, the
                // later one wins, and null configs leave the index empty.
                WebChannelPluginManager.configs?.forEach { channelConfig ->
                    for (key in channelConfig.hosts) {
                        WebChannelPluginManager.configByHost[key] = channelConfig
                    }
                }
            }
        } catch (e: Throwable) {
            // Read, save or decode failures are only printed and do not change the init result.
            e.printStackTrace()
        }
    }
}
