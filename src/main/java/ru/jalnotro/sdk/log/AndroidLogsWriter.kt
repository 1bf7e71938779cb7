/*
 * Sends each log call to Android's Log at the matching level, always under one fixed tag and
 * passing any throwable along.
 */
package ru.jalnotro.sdk.log

import android.util.Log

class AndroidLogsWriter : LogsWriter {
    private companion object {
        const val TAG = "JalnoTro SDK"
    }

    override fun d(message: String, t: Throwable?) {
        Log.d(TAG, message, t)
    }

    override fun e(message: String, t: Throwable?) {
        Log.e(TAG, message, t)
    }

    override fun w(message: String, t: Throwable?) {
        Log.w(TAG, message, t)
    }
}
