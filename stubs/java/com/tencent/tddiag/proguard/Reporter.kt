/*
 * Stand-in for the diagnosis service's own event reporter (not part of this project): it writes
 * each event to the diagnosis log of the logger adapter that init gave.
 */
package com.tencent.tddiag.proguard

class Reporter private constructor() {

    fun report(eventId: Int, params: Map<String, Long>) {
        DiagCore.instance.log("event $eventId $params", null)
    }

    companion object {
        val instance = Reporter()
    }
}
