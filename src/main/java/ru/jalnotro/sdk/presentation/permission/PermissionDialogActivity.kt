/*
 * Shows a consent screen from a layout. The agree button asks for the floating-window permission
 * and then closes the screen, while the other button only closes it. The permission manager and
 * its MIUI provider are built lazily, on the first agree click. getIntent builds the launch
 * intent.
 */
package ru.jalnotro.sdk.presentation.permission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrinex.android.asdk.core.R
import ru.jalnotro.sdk.permission.MiuiPermissionsProvider
import ru.jalnotro.sdk.permission.SystemPermissionsManager

class PermissionDialogActivity : AppCompatActivity(R.layout.activity_permission_dialog) {

    /**
     * Built from the application context, so the provider does not keep a reference to this
     * activity.
     */
    private val miuiPermissionsProvider: MiuiPermissionsProvider by lazy {
        MiuiPermissionsProvider(application.applicationContext)
    }
    private val systemPermissionsManager: SystemPermissionsManager by lazy {
        SystemPermissionsManager(miuiPermissionsProvider)
    }

    private fun requestAppPermissions() {
        systemPermissionsManager.requestFloatingWindowPermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the layout has no bAgree view.
        findViewById<View>(R.id.bAgree)!!.setOnClickListener {
            requestAppPermissions()
            // The activity finishes right after the request starts, without waiting for its
            // result.
            finish()
        }
        findViewById<View>(R.id.bNotAgree)!!.setOnClickListener {
            finish()
        }
    }

    companion object {

        fun getIntent(context: Context): Intent {
            val intent = Intent(context, PermissionDialogActivity::class.java)
            // Android needs NEW_TASK when an activity is started from a context that is not an
            // activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
