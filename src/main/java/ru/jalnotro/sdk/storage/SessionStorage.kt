/*
 * Keeps saved sessions by id; getSession may return null.
 */
package ru.jalnotro.sdk.storage

import ru.jalnotro.sdk.model.SavedSession

interface SessionStorage {
    fun addSession(sessionId: String, sessionToAdd: SavedSession)
    fun getSession(sessionId: String): SavedSession?
}
