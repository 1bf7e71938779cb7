/*
 * Every way to get a user goes through requestToken, which queues the callback and lets only the
 * first caller start work. It reuses the bound auth service or binds one, and onServiceConnected
 * then runs requestAuthData on the IO scope. That step either ends the request or opens the
 * sign-in screen, whose outcome returns through the on-methods. Every ending passes through
 * finishRequest, which replaces user, clears the flags and answers the queue.
 */
package ru.jalnotro.sdk.authorization

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.jalnotro.auth.ipc.IAuthService
import ru.jalnotro.auth.ipc.entity.AuthResult
import ru.jalnotro.sdk.extension.getServiceStartIntent
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.BazarUser
import ru.jalnotro.sdk.presentation.AuthorizationActivity

/**
 * Gets the user from the store app's auth service (IAuthService) and, when a waiting caller asked
 * for login and the store has no user, from the store's sign-in screen through
 * AuthorizationActivity. One request runs at a time; callers that come meanwhile wait for its
 * token. The user is cached in memory until a request ends without one.
 */
internal class AuthorizationManagerImpl(
    private val context: Context,
    private val applicationId: String,
    private val logsManager: LogsManager,
    handler: CoroutineExceptionHandler,
) : AuthorizationManager {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling later requests; IO suits the
     * blocking service call in requestAuthData.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + handler)
    private val tokenListeners = AccessTokenListenersContainer()
    private val userChangeListeners = CopyOnWriteArrayList<(BazarUser?) -> Unit>()

    /**
     * finishRequest may write user on a different thread from the callers that read it.
     */
    @Volatile
    private var user: BazarUser? = null
    @Volatile
    private var authService: IAuthService? = null
    private var requestInProgress = false
    /**
     * Set once any queued caller asks for a refresh; it is sent to getAuthData and reset in
     * finishRequest.
     */
    private var updateCached = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = IAuthService.Stub.asInterface(binder)
            authService = service
            // A null interface still ends the request, so the queued callbacks get null.
            if (service == null) finishRequest(null) else scope.launch { requestAuthData(service) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            authService = null
        }
    }

    override fun getSelectedUser(): BazarUser? = user

    override fun getCurrentAccessToken(): String? = user?.token

    override fun addOnUserChangeListener(listener: (BazarUser?) -> Unit) {
        userChangeListeners.add(listener)
    }

    /**
     * The token passed in is ignored; the callback reads user, which finishRequest sets before it
     * answers the queue.
     */
    override fun getSelectedUserFromMarket(loginIfAbsent: Boolean, callback: (BazarUser?) -> Unit) =
        requestToken(loginIfAbsent, refresh = false) { callback(user) }

    override fun getAccessToken(callback: (String?) -> Unit) {
        val token = user?.token
        if (token != null) callback(token) else requestToken(loginIfAbsent = false, refresh = false, callback)
    }

    override fun getRefreshedAccessToken(callback: (String?) -> Unit) =
        requestToken(loginIfAbsent = false, refresh = true, callback)

    override fun onAuthSuccess(authResult: AuthResult) = finishRequest(authResult)

    override fun onAuthFailed(exception: Throwable) {
        logsManager.e("Authorization failed", exception)
        finishRequest(null)
    }

    override fun onShowAuthActivityFail() {
        logsManager.w("JalnoTro authorization screen not found")
        finishRequest(null)
    }

    private fun requestToken(loginIfAbsent: Boolean, refresh: Boolean, callback: (String?) -> Unit) {
        // An empty token stands for "no user".
        tokenListeners.addListener(loginIfAbsent) { callback(it.ifEmpty { null }) }
        // The callback is queued before this check, so a caller arriving mid-request is answered
        // by that request's finishRequest, with its refresh merged into updateCached.
        synchronized(this) {
            updateCached = updateCached || refresh
            if (requestInProgress) return
            requestInProgress = true
        }
        authService?.let { service ->
            scope.launch { requestAuthData(service) }
            return
        }
        val intent = context.getServiceStartIntent(IAuthService.ACTION_SERVICE)
        // A missing intent, a false from bindService, or an exception thrown by it all count as
        // not bound.
        val bound = intent != null &&
            runCatching { context.bindService(intent, connection, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
        if (!bound) {
            logsManager.w("JalnoTro auth service not found")
            finishRequest(null)
        }
    }

    private fun requestAuthData(service: IAuthService) {
        val result = runCatching { service.getAuthData(applicationId, null, updateCached) }
            .onFailure { logsManager.e("Auth service error", it) }
            .getOrNull()
        // For example, a null result with no caller wanting login calls finishRequest(null). Only
        // a failed result while login is wanted reaches the sign-in screen.
        if (result?.code == IAuthService.RESULT_SUCCESS || !tokenListeners.loginIfAbsent()) {
            finishRequest(result)
            return
        }
        logsManager.d("Start authorization")
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity; the request then
            // stays open until an on-method reports back.
            context.startActivity(
                Intent(context, AuthorizationActivity::class.java)
                    .putExtra("app_id", applicationId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { onAuthFailed(it) }
    }

    private fun finishRequest(result: AuthResult?) {
        // A result whose code is not RESULT_SUCCESS gives no user, even when it carries authData.
        val authData = result?.authData?.takeIf { result.code == IAuthService.RESULT_SUCCESS }
        val newUser = authData?.token?.let { BazarUser(authData.userId, it, authData.ssoGuid) }
        // Only the id counts: a new token for user 5 keeps changed false, while null to user 5, or
        // user 5 to null, sets it.
        val changed = newUser?.id != user?.id
        user = newUser
        // The flags are cleared before any callback runs, so a callback that calls requestToken
        // again starts a fresh request instead of returning early.
        synchronized(this) {
            requestInProgress = false
            updateCached = false
        }
        // One throwing listener cannot stop the others or the token callbacks.
        if (changed) userChangeListeners.forEach { runCatching { it(newUser) } }
        tokenListeners.notifyAndClear(newUser?.token ?: "")
    }
}
