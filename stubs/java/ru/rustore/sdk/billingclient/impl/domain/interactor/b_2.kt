/*
 * Stand-in for an internal of the RuStore billing client (the billing service is not rebuilt): what
 * the availability check (a_2) asks: the store's state [a] (1: usable), its own check [b], and the
 * details [c] for the user [e].
 */
package ru.rustore.sdk.billingclient.impl.domain.interactor

class b_2(val a: State, val b: Check, val c: Details, val e: String) {
    fun interface State {
        fun a(): Int
    }

    fun interface Check {
        fun a(): Any?
    }

    fun interface Details {
        fun a(force: Boolean, user: String): Answer
    }

    class Answer(val a: String)
}
