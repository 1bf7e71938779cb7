/*
 * Context helpers that build intents and either resolve their target through the package manager
 * before use or catch the launch failure, so a missing handler does not throw to the caller.
 */
package ru.jalnotro.sdk.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import kotlin.Result

/**
 * Intent для запуска первого найденного сервиса с заданным action, либо null
 */
internal fun Context.getServiceStartIntent(action: String): Intent? {
    val intent = Intent(action)
    val resolveInfoList: List<ResolveInfo> =
        packageManager.queryIntentServices(intent, 0)
    // An empty list means no installed service answers the action, so callers get null.
    if (resolveInfoList.isEmpty()) return null
    // A copy of the implicit intent is made explicit by setting its component to the first match;
    // any further matches are ignored.
    return Intent(intent).apply {
        val serviceInfo = resolveInfoList[0].serviceInfo
        component = ComponentName(serviceInfo.packageName, serviceInfo.name)
    }
}

/**
 * Открыть ресурс по ссылке
 */
fun Context.openLink(link: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // A missing handler for the link only prints the stack trace, and the call returns
        // normally.
        e.printStackTrace()
    }
}

/**
 * Проверка наличия Activity
 */
inline fun <reified T : Activity> Context.activityExist(): Boolean {
    val intent = Intent(this, T::class.java)
    // resolveActivityInfo returns null when no activity matches the explicit intent, which gives
    // false here.
    return intent.resolveActivityInfo(this.packageManager, 0) != null
}

/**
 * Старт активити с проверками сокращающими количество кода внутри вызова
 */
inline fun <reified T : Activity> Context.startActivitySafe(
    crossinline intentBlock: Intent.() -> Unit
): Result<Unit> = runCatching {
    // runCatching turns an exception from intentBlock or from startActivity, such as
    // ActivityNotFoundException, into a failed Result instead of throwing.
    Intent(this, T::class.java).apply(intentBlock).let { startActivity(it) }
}
