/*
 * Public entry point that starts a shared core and forwards uploads, push payloads, user id
 * changes and config sync requests to it. Each forwarding method first asserts that the core is
 * initialized, so one of the initialize overloads must run before anything else. Failures go
 * through one policy keyed on DebugSwitch.debuggable. A null or true value rethrows the error. A
 * false value prints the stack trace and carries on, and in that case syncConfig returns false.
 * The first initialize call sets that switch from the app's debuggable flag, unless it already
 * holds a value.
 */
package com.tencent.tddiag

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.tencent.tddiag.proguard.DebugSwitch
import com.tencent.tddiag.proguard.DiagCore
import com.tencent.tddiag.protocol.UploadListener
import com.tencent.tddiag.util.ProcessUtil
import java.io.File

object TDDiag {
    @Deprecated("Use TDDiag.upload(param) instead")
    @JvmStatic
    @Throws(InterruptedException::class)
    fun uploadFiles(label: String, fileList: List<File>, summary: String? = null, extraInfo: String? = null, listener: UploadListener? = null, saveSync: Boolean = false) {
        // A non-null listener also disables async retry. With listener = null, disableAsyncRetry
        // stays false.
        upload(UploadParam(label).setExtraFiles(fileList).setExtraInfo(summary, extraInfo).setListener(listener, listener != null).setSaveSync(saveSync))
    }

    @Deprecated("Use TDDiag.upload(param) instead")
    @JvmStatic
    @Throws(InterruptedException::class)
    fun uploadLogs(label: String, startTimestamp: Long, endTimestamp: Long, extraPathList: List<String>? = null, summary: String? = null, extraInfo: String? = null, listener: UploadListener? = null, saveSync: Boolean = false, sizeLimit: Long = Long.MAX_VALUE) {
        val param = UploadParam(label).setTimestamp(startTimestamp, endTimestamp)
        // Paths are only applied when given, so a null list leaves extraPathList unset in the
        // task.
        if (extraPathList != null) {
            param.setExtraPaths(extraPathList)
        }
        // The default sizeLimit of Long.MAX_VALUE matches UploadParam's own default, so omitting
        // it changes nothing.
        upload(param.setExtraInfo(summary, extraInfo).setListener(listener, listener != null).setSaveSync(saveSync).setSizeLimit(sizeLimit))
    }

    @Deprecated("Use TDDiag.upload(param) instead")
    @JvmStatic
    @Throws(InterruptedException::class)
    fun uploadPaths(label: String, pathList: List<String>, summary: String? = null, extraInfo: String? = null, listener: UploadListener? = null, saveSync: Boolean = false) {
        upload(UploadParam(label).setExtraPaths(pathList).setExtraInfo(summary, extraInfo).setListener(listener, listener != null).setSaveSync(saveSync))
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun upload(param: UploadParam) {
        try {
            with(DiagCore.instance) {
                // Throws if initialize has not run yet; the error is then handled by the catch
                // block below like any other failure.
                assertInitialized()
                // The sync-save flag travels separately from the task, because toUploadTask does
                // not copy it.
                submitUpload(param.toUploadTask(), param.isSaveSync())
            }
        } catch (e: Throwable) {
            // Errors are swallowed only when debuggable is explicitly false. Both null (not yet
            // initialized) and true rethrow; InterruptedException from a synchronous save is
            // always rethrown, as declared.
            if (DebugSwitch.debuggable != false || e is InterruptedException) {
                throw e
            } else {
                e.printStackTrace()
            }
        }
    }

    /**
     * 启动并初始化，本类其余接口必须在此之后调用
     */
    @JvmStatic
    fun initialize(context: Context, config: TDDiagConfig, host: Boolean) {
        initializeInternal(context, config, host)
    }

    /**
     * 初始化，是否为主进程由ProcessUtil判断，本类其余接口必须在此之后调用
     */
    @JvmStatic
    fun initialize(context: Context, config: TDDiagConfig) {
        initializeInternal(context, config, null)
    }

    /**
     * TDDiag初始化, 非线程安全
     */
    @JvmStatic
    private fun initializeInternal(context: Context, config: TDDiagConfig, host: Boolean?) {
        // An Activity is replaced by its application context; any other Context passes through
        // unchanged.
        val ctx = if (context is Activity) {
            context.applicationContext
        } else {
            context
        }
        // Decided only once: a value already set, including by an earlier initialize, is kept.
        if (DebugSwitch.debuggable == null) {
            val isDebuggable = try {
                ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            } catch (e: Throwable) {
                false
            }
            DebugSwitch.debuggable = isDebuggable
        }
        try {
            // When host is null, ProcessUtil decides whether this is the main process.
            DiagCore.instance.initialize(ctx, config, host ?: ProcessUtil.isMainProcess(ctx))
        } catch (e: Throwable) {
            // By this point debuggable is never null, so only a debuggable app rethrows.
            if (DebugSwitch.debuggable != false) {
                throw e
            } else {
                e.printStackTrace()
            }
        }
    }

    /**
     * 接入推送SDK处理从推送消息携带的TDDiag数据
     *
     * @param data 从推送消息中得数据
     */
    @JvmStatic
    fun onPush(data: String) {
        try {
            with(DiagCore.instance) {
                assertInitialized()
                // The raw push string goes to the core without any checks here.
                handlePush(data)
            }
        } catch (e: Throwable) {
            if (DebugSwitch.debuggable != false) {
                throw e
            } else {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun setUserId(id: String) {
        try {
            with(DiagCore.instance) {
                assertInitialized()
                updateUserId(id)
            }
        } catch (e: Throwable) {
            if (DebugSwitch.debuggable != false) {
                throw e
            } else {
                e.printStackTrace()
            }
        }
    }

    /**
     * 主动触发拉取最新诊断配置
     */
    @JvmStatic
    fun syncConfig(force: Boolean = false): Boolean {
        return try {
            with(DiagCore.instance) {
                assertInitialized()
                // Returns the core's answer. The catch below yields false when the error is
                // swallowed.
                requestConfig(force)
            }
        } catch (e: Throwable) {
            if (DebugSwitch.debuggable != false) {
                throw e
            } else {
                e.printStackTrace()
                false
            }
        }
    }
}
