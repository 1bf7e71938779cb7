package app.login

internal class LoginFailureNotifier(
    private val task: LoginTask,
    private val error: Throwable
) {
    /**
     * Passes the stored error with the task's own loginId to its listener.
     */
    fun invoke() {
        task.listener.onFailed(task.loginId, error)

    }

}
