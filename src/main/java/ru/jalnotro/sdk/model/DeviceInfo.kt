/*
 * Pairs a device identifier with an advertising identifier, both non-null strings.
 */
package ru.jalnotro.sdk.model

data class DeviceInfo(
    val deviceId: String,
    val advertisingId: String
)
