/*
 * Hands the request to the first provider that reports a need; if the single provider passed in
 * reports none, nothing is started.
 */
package ru.jalnotro.sdk.permission

class SystemPermissionsManager(miuiProvider: PermissionsProvider) {
    private val providers: List<PermissionsProvider> = listOf(miuiProvider)

    //region Public Methods
    fun requestFloatingWindowPermission() {
        providers.firstOrNull { it.isNeedAskPermissions() }?.requestPermissions()
    }
    //endregion
}
