/*
 * Checks whether permissions need asking and requests them; both calls answer with a Boolean.
 */
package ru.jalnotro.sdk.permission

interface PermissionsProvider {
    fun isNeedAskPermissions(): Boolean
    fun requestPermissions(): Boolean
}
