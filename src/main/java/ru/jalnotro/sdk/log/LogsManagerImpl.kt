/*
 * Fans each log call out to every writer in list order; with an empty writer list the message is
 * dropped.
 */
package ru.jalnotro.sdk.log

class LogsManagerImpl(private val writers: List<LogsWriter>) : LogsManager {
    override fun d(message: String, t: Throwable?) {
        writers.forEach { w -> w.d(message, t) }
    }

    override fun e(message: String, t: Throwable?) {
        writers.forEach { w -> w.e(message, t) }
    }

    override fun w(message: String, t: Throwable?) {
        writers.forEach { w -> w.w(message, t) }
    }
}
