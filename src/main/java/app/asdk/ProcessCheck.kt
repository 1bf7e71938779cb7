/*
 * Reports whether the current process name is one of three fixed package names.
 */
package app.asdk

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlin.jvm.JvmStatic

object ProcessCheck {

    @JvmStatic
    fun isExampleApp(): Boolean {
        val pid = android.os.Process.myPid()
        val processName = try {
            // cmdline holds NUL-separated arguments; trimming characters up to space strips the
            // NUL padding, and an unreadable file or empty content yields null, hence false.
            BufferedReader(FileReader(File("/proc/$pid/cmdline"))).use { reader ->
                reader.readLine().trim { it <= ' ' }
            }
        } catch (e: Exception) {
            null
        }
        return processName?.let {
            when (it) {
                "com.examplegames.android.asdk.example",
                "com.examplegames.android.asdk.unity.example",
                "com.examplegames.android.asdk.example0514" -> true
                else -> false
            }
        } ?: false
    }
}
