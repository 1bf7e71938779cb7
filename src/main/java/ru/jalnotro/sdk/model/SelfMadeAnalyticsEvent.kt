/*
 * Carries one analytics record: action name, creation time, SDK, app, user and device identifiers,
 * Android SDK level and parameters.
 */
package ru.jalnotro.sdk.model

import java.util.Calendar

/**
 * Calendar is mutable, so changing it after construction changes this event's equals and hashCode.
 */
internal data class SelfMadeAnalyticsEvent(val actionName: String,
                                           val createDateTime: Calendar,
                                           val sdkVersion: String,
                                           val packageName: String,
                                           val userId: String,
                                           val deviceId: String,
                                           val advertisingId: String,
                                           val androidSdkNum: Int,
                                           val params: Map<String, Any>)
