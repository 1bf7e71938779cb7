/*
 * Bridges the SDK to the store's authorization screen and reports the outcome to the authorization
 * manager. onCreate reads the app id, launches the store's SdkAuthActivity for a result and fails
 * early if the id is missing or the store activity cannot be found. The result callback turns the
 * returned parcelable into success or failure. Every path, including the result callback, ends by
 * finishing this activity.
 */
package ru.jalnotro.sdk.presentation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.renrinex.android.asdk.core.R
import ru.jalnotro.auth.ipc.entity.AuthResult
import ru.jalnotro.sdk.api.SdkApiClientDispatcher
import ru.jalnotro.sdk.exception.AppTransferException
import ru.jalnotro.sdk.exception.UnknownAuthorizationException

internal class AuthorizationActivity: AppCompatActivity() {

    //region Companion
    companion object {
        private const val EXTRA_APP_ID = "app_id"
    }
    //endregion

    //region Dependencies
    private val authorizationManager = SdkApiClientDispatcher.getAuthorizationManager()
    //endregion

    //region Activity Lifecycle
    private val storeResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val authResult = result.data?.extras?.getParcelable<AuthResult>("result")
        // A cancelled or empty result has no "result" parcelable and is reported as an unknown
        // authorization failure.
        if (authResult == null) authorizationManager.onAuthFailed(exception = UnknownAuthorizationException())
                else authorizationManager.onAuthSuccess(authResult)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        // Recreated while the store's auth screen is open: the first launch's result comes to this
        // launcher, so the screen is not launched again.
        if (savedInstanceState != null) return

        // Null when the starting intent has no extras or no app_id string.
        val appId = intent.extras?.getString(EXTRA_APP_ID)

        if (appId == null) {
            authorizationManager.onAuthFailed(exception = AppTransferException())
            finish()
            return
        }

        val intent = Intent().apply {
            setClassName(
                "ru.jalnotro",
                "ru.jalnotro.auth.feature.auth.presentation.SdkAuthActivity"
            )
            // The app id is passed on under the key that the store activity reads.
            putExtra("ru.jalnotro.auth.feature.auth.presentation.app.id", appId)
        }

        //call activity for result
        try {
            storeResultLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when the store's auth activity is not installed or cannot be resolved.
            authorizationManager.onShowAuthActivityFail()
            finish()
        }
    }
    //endregion
}
