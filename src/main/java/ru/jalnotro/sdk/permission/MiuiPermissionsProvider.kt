/*
 * Checks whether the app still needs an app-op permission on MIUI and, if so, opens MIUI's
 * permission editor. isNeedAskPermissions asks nothing unless the MIUI version property is set,
 * then reads the op through a reflective AppOpsManager.checkOp call. requestPermissions builds a
 * list of candidate intents, from most to least specific, and starts the first one that resolves
 * and does not throw.
 */
package ru.jalnotro.sdk.permission

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import ru.jalnotro.sdk.utlis.getSystemProperty

class MiuiPermissionsProvider(private val context: Context) : PermissionsProvider {
    companion object {
        //region Constants
        private const val JALNOTRO_PACKAGE_ID = "ru.jalnotro"

        private const val XIAOMI_ACTION = "miui.intent.action.APP_PERM_EDITOR"
        private const val XIAOMI_PACKAGE = "com.miui.securitycenter"
        private const val XIAOMI_CLASS_1 = "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        private const val XIAOMI_CLASS_2 = "com.miui.permcenter.permissions.PermissionsEditorActivity"

        private const val XIAOMI_PROP_VERSION_NAME = "ro.miui.ui.version.name"

        private const val OP_SYSTEM_ALERT_WINDOW = 24
        //endregion
    }

    val isMiui: Boolean
        get() {
            // A null or blank property means the device is treated as non-MIUI.
            return getSystemProperty(XIAOMI_PROP_VERSION_NAME).isNullOrBlank().not()
        }

    override fun isNeedAskPermissions(): Boolean {
        // On non-MIUI devices this provider never asks, so the permission check is skipped
        // entirely.
        if (!isMiui) return false;
        return !permissionAllowed(context)
    }

    override fun requestPermissions(): Boolean {
        // The order matters: two explicit component classes first, then any matching activity
        // inside the security-center package, and last an implicit intent that any app handling
        // the action may answer.
        val intentList =
            arrayOf(
                createIntent(XIAOMI_ACTION, XIAOMI_PACKAGE, XIAOMI_CLASS_1),
                createIntent(XIAOMI_ACTION, XIAOMI_PACKAGE, XIAOMI_CLASS_2),
                createIntent(XIAOMI_ACTION, XIAOMI_PACKAGE),
                createIntent(XIAOMI_ACTION)
            )
        // Becomes true once a start succeeds, which ends the loop. A start that throws is swallowed
        // by runCatching and the next candidate is tried.
        var started = false
        for (intent in intentList) {
            if (isResolvable(intent, context.packageManager)) {
                val result = runCatching { context.startActivity(intent) }
                if (result.isSuccess) {
                    started = true
                    break
                }
            }
        }
        // False when no candidate resolved or every resolvable one threw on start.
        return started
    }

    private fun permissionAllowed(context: Context): Boolean {
        // With no AppOpsManager the op counts as allowed, so no request is made.
        val manager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return true
        return runCatching {
            // checkOp(int, int, String) is looked up by reflection; if it is missing or invoke or
            // the Int cast throws, getOrDefault(true) also treats the op as allowed.
            val method = AppOpsManager::class.java.getDeclaredMethod(
                "checkOp",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            // Outside an incoming binder call, Binder.getCallingUid returns this process's own
            // uid. Any mode other than MODE_ALLOWED means the permission must be requested.
            method.invoke(
                manager,
                OP_SYSTEM_ALERT_WINDOW,
                Binder.getCallingUid(),
                context.packageName
            ) as Int == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(true)
    }

    private fun createIntent(action: String, packageName: String? = null, className: String? = null): Intent {
        return Intent(action).apply {
            // A class name is used only together with a package; a class name alone is ignored,
            // and with neither the intent stays implicit.
            if (!packageName.isNullOrBlank() && !className.isNullOrBlank()) setClassName(packageName, className)
            else if (!packageName.isNullOrBlank()) setPackage(packageName)
            putExtra("extra_pkgname", JALNOTRO_PACKAGE_ID)
            // Needed because the stored context may not be an Activity, and starting an activity
            // from a non-Activity context without this flag throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    /**
     * resolveActivity returns null when no installed activity matches the intent.
     */
    private fun isResolvable(intent: Intent, packageManager: PackageManager): Boolean = intent.resolveActivity(packageManager) != null
}
