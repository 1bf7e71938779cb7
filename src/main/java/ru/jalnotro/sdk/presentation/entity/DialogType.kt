/*
 * Describes a dialog's content and behaviour as one Serializable value: its text, button labels,
 * the actions run with a Context, and whether it is cancellable.
 */
package ru.jalnotro.sdk.presentation.entity

import android.content.Context
import java.io.Serializable

open class DialogType(
    val text: StringProvider,
    val okButton: StringProvider,
    val doOkAction: (Context) -> Unit,
    val title: StringProvider? = null,
    val cancelButton: StringProvider? = null,
    val doCancelAction: ((Context) -> Unit)? = null,
    val cancellable: Boolean = true
) : Serializable {
    companion object {
        private const val serialVersionUID: Long = -1
    }
}
