package com.tencent.tddiag.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessUtil {

    /**
     * The main process carries the package's own name; other processes of the app have a suffix
     * (":push" and the like). A name that cannot be read counts as not main.
     */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        return name == context.packageName
    }
}
