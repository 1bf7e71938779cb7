/*
 * Collects callbacks waiting for an access token and hands a single token to all of them at once.
 * All access goes through one lock, so adds, queries and notifications from different threads do
 * not interleave.
 */
package ru.jalnotro.sdk.authorization

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AccessTokenListenersContainer {

    /**
     * Entries are data-class values, so adding the same lambda with the same flag twice keeps only
     * one entry.
     */
    private val accessTokenListeners: MutableSet<AccessTokenListener> = mutableSetOf()
    private val lock: ReentrantLock = ReentrantLock()

    fun addListener(loginIfAbsent: Boolean, listener: (String) -> Unit) {
        lock.withLock {
            accessTokenListeners.add(AccessTokenListener(listener, loginIfAbsent))
        }
    }

    /**
     * True if at least one waiting listener asked for login; an empty set gives false.
     */
    fun loginIfAbsent() = lock.withLock {
        if (accessTokenListeners.isNotEmpty()) accessTokenListeners.any { it.loginIfAbsent }
        else false
    }

    // Failures of single listeners are swallowed so that every listener gets notified
    fun notifyAndClear(token: String) = lock.withLock {
        // Listeners run while the lock is held, so a concurrent addListener waits until after the
        // clear and is kept for the next token.
        accessTokenListeners.forEach { runCatching { it.function.invoke(token) } }
        accessTokenListeners.clear()
    }
}
