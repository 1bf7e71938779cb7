/*
 * Reports whether a package is installed with at least a given version code. It returns false when
 * there is no app, the name is empty or the lookup fails.
 */
package app.login.manager

import com.renrinex.android.asdk.core.ASDKManager

object LoginPackageChecker {

    fun isInstalledAtLeast(packageName: String, versionCode: Long): Boolean {
        val app = ASDKManager.app ?: return false
        if (packageName.isEmpty()) return false

        val info = try {
            app.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Throwable) {
            null
        }
        return info != null && info.versionCode >= versionCode
    }
}
