/*
 * Stand-in for the jalnotro store app (package ru.jalnotro), played under Robolectric: not the real
 * app. It answers the SDK as the store's contracts say: its auth service (action
 * ru.jalnotro.auth.ipc.REMOTE_AUTH, IAuthService) gives the signed-in user, its sign-in screen
 * (SdkAuthActivity) signs one in, and its pay screen (SdkPayGeneralActivity) answers canceled
 * unless a test sets paid; a paid screen places the order with the billing backend stand-in.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.jalnotro.auth.ipc.IAuthCallback
import ru.jalnotro.auth.ipc.IAuthService
import ru.jalnotro.auth.ipc.entity.AuthData
import ru.jalnotro.auth.ipc.entity.AuthResult
import ru.jalnotro.pay.ipc.entity.PayResult

class JalnotroStoreApp(private val app: Application, private val backend: JalnotroBackendRoute) {

    /** The pay screen's answer: canceled (unpaid) unless a test sets it. */
    @Volatile
    var paid = false

    /** The sign-in screen's answer: a user unless a test refuses it. */
    @Volatile
    var signInRefused = false

    /** The account signed in to the store app; none until the sign-in screen gives one. */
    @Volatile
    var user: AuthData? = null

    /** updateCached of each getAuthData call. */
    val authRequests = CopyOnWriteArrayList<Boolean>()

    private var tokens = 0

    private val service = object : IAuthService.Stub() {
        override fun getAuthData(clientId: String?, clientSecret: String?, updateCached: Boolean): AuthResult {
            authRequests += updateCached
            if (updateCached) user = user?.let { signedIn(it.userId) }
            return user?.let { AuthResult(it, IAuthService.RESULT_SUCCESS, null) }
                ?: AuthResult(null, IAuthService.RESULT_ERROR_USER_NOT_AUTHORIZED, "not signed in")
        }

        override fun startAuth(clientId: String?, callback: IAuthCallback?) {
            callback?.onAuthResult(signIn())
        }
    }

    init {
        val component = ComponentName(PACKAGE, "ru.jalnotro.auth.ipc.AuthService")
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(IAuthService.ACTION_SERVICE))
        shadowOf(app).setComponentNameAndServiceForBindService(component, service)
    }

    /** A user with a JWT-shaped token whose "sub" is the user id; each call gives a new token. */
    fun signedIn(userId: String): AuthData {
        val body = Base64.encodeToString("""{"sub":"$userId"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return AuthData(userId, "st.$body.${++tokens}", "sso-$userId")
    }

    /**
     * Plays the system and this app: creates each screen the jalnotro SDK started and answers the
     * store screen that it opens for a result. Other started screens are taken and left unbuilt.
     */
    fun answerScreens() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            val component = started.component ?: continue
            if (component.packageName == PACKAGE || !component.className.startsWith("ru.jalnotro.sdk.")) continue
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, started).setup().also { screens += it }.get()
            val request = shadowOf(screen).nextStartedActivityForResult ?: continue
            val result = when (request.intent.component?.className) {
                "ru.jalnotro.feature.sdkpay.presentation.SdkPayGeneralActivity" -> pay(request.intent)
                "ru.jalnotro.auth.feature.auth.presentation.SdkAuthActivity" -> signIn()
                else -> continue
            }
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("result", result))
        }
        // the system drops the finished screens
        screens.filter { it.get().isFinishing }.forEach { it.close(); screens.remove(it) }
    }

    /** The screens built and not yet dropped. */
    private val screens = mutableListOf<ActivityController<Activity>>()

    private fun signIn(): AuthResult {
        if (signInRefused) return AuthResult(null, IAuthService.RESULT_CANCELED, "canceled")
        val data = user ?: signedIn("79990000001").also { user = it }
        return AuthResult(data, IAuthService.RESULT_SUCCESS, null)
    }

    private fun pay(order: Intent): PayResult {
        val sdkOrderId = order.getStringExtra("sdk_order_id")!!
        if (!paid) return PayResult(sdkOrderId, null, null, 1)
        val placed = backend.addPurchase(
            order.getStringExtra("product_id")!!,
            order.getStringExtra("obfuscated_account_id"),
            order.getStringExtra("obfuscated_profile_id"),
        )
        return PayResult(sdkOrderId, placed.id, placed.token, 0)
    }

    companion object {
        const val PACKAGE = "ru.jalnotro"
    }
}
