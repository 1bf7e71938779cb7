/*
 * Gives device info through a suspend call, so callers need a coroutine.
 */
package ru.jalnotro.sdk.analytics

import ru.jalnotro.sdk.model.DeviceInfo

interface DeviceInfoManager {
    suspend fun getDeviceInfo(): DeviceInfo
}
