/*
 * Holds dialog text as either a string resource id or a literal string, resolved only later with a
 * Context. It is Serializable so it can be stored in DialogType fields.
 */
package ru.jalnotro.sdk.presentation.entity

import android.content.Context
import java.io.Serializable

interface StringProvider : Serializable {

    fun getString(context: Context): String

    /**
     * Stores only the id, so each getString call looks the text up in the given Context's
     * resources.
     */
    data class Res(val resId: Int) : StringProvider {
        override fun getString(context: Context): String =
            context.getString(resId)
    }

    data class Str(val string: String) : StringProvider {
        override fun getString(context: Context): String = string
    }

    companion object {
        private const val serialVersionUID: Long = -1
    }
}
