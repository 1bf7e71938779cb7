/*
 * Stand-in for a login app on the device (sign-in is not rebuilt): the app that an app login method
 * names (package standin.loginapp). Installed through Robolectric's package manager, it answers the
 * SDK's request (ACTION_VIEW with login_id, login_app_id, login_app_sign) by recording the login at
 * the stand-in server, as a real login app does at its sign-in service once the person signed in.
 */
package standin

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandInLoginApp(private val server: StandInServer) {

    /** Puts the app on the device at [versionCode]. */
    @Suppress("DEPRECATION")
    fun install(versionCode: Int) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also {
            it.packageName = PACKAGE
            it.versionCode = versionCode
            it.applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
    }

    /** The person signs in in the app: true when the server took the login. */
    fun answer(request: Intent): Boolean {
        require(request.action == Intent.ACTION_VIEW && request.`package` == PACKAGE) { "not for this app: $request" }
        return server.recordLogin(
            request.getStringExtra("login_app_id").orEmpty(),
            request.getStringExtra("login_id").orEmpty(),
            request.getStringExtra("login_app_sign").orEmpty(),
        )
    }

    companion object {
        const val PACKAGE = "standin.loginapp"
    }
}
