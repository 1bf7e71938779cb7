/*
 * Debug, error and warning output, each taking an optional Throwable.
 */
package ru.jalnotro.sdk.log

interface LogsWriter {
    fun d(message: String, t: Throwable?)
    fun e(message: String, t: Throwable?)
    fun w(message: String, t: Throwable?)
}
