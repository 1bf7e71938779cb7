/*
 * Forwards a task's login id and error to its listener when run as a suspend block.
 */
package app.login

import kotlinx.coroutines.CoroutineScope

internal class LoginFailureNotifier(
    private val task: LoginTask,
    private val error: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        task.listener.onFailed(task.loginId, error)

    }

}
