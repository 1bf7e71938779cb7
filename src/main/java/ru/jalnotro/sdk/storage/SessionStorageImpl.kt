/*
 * Keeps saved sessions in memory by session id; nothing survives a process restart.
 */
package ru.jalnotro.sdk.storage

import ru.jalnotro.sdk.model.SavedSession

class SessionStorageImpl : SessionStorage {

    private val sessions = HashMap<String, SavedSession>()

    /**
     * A repeated id replaces the earlier session.
     */
    override fun addSession(sessionId: String, sessionToAdd: SavedSession) {
        sessions[sessionId] = sessionToAdd
    }

    override fun getSession(sessionId: String): SavedSession? {
        return sessions[sessionId]
    }
}
