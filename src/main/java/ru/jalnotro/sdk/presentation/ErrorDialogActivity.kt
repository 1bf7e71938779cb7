/*
 * Shows one Material alert dialog described by a DialogType sent as a Serializable extra, and
 * finishes the activity when the dialog closes. getIntent builds the starting intent with NEW_TASK
 * so callers without an Activity can start it. The buttons run the type's actions and then finish.
 * When the type is cancellable, a dismissal or a tap on the layout root finishes the activity as
 * well.
 */
package ru.jalnotro.sdk.presentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renrinex.android.asdk.core.R
import ru.jalnotro.sdk.presentation.entity.DialogType

internal class ErrorDialogActivity : AppCompatActivity(R.layout.activity_error_dialog) {
    //region Companion
    companion object {
        private const val EXTRA_DIALOG_TYPE = "ru.jalnotro.sdk.presentation.DIALOG_TYPE"

        fun getIntent(context: Context, dialog: DialogType): Intent {
            return Intent(context, ErrorDialogActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_DIALOG_TYPE, dialog)
            }
        }
    }
    //endregion

    //region Configuration
    @Suppress("DEPRECATION")
    private val dialogType by lazy<DialogType> { intent.getSerializableExtra(EXTRA_DIALOG_TYPE) as DialogType }
    //endregion

    override fun finish() {
        super.finish()
        // Turns off the exit animation so only the dialog is seen to close.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MaterialAlertDialogBuilder(this).apply {
            // The title is optional; text and button labels are resolved against this activity.
            dialogType.title?.let { setTitle(it.getString(this@ErrorDialogActivity)) }
            setMessage(dialogType.text.getString(this@ErrorDialogActivity))
            setPositiveButton(dialogType.okButton.getString(this@ErrorDialogActivity)) { _, _ ->
                dialogType.doOkAction.invoke(this@ErrorDialogActivity)
                finish()
            }
            dialogType.cancelButton?.let {
                setNegativeButton(it.getString(this@ErrorDialogActivity)) { _, _ ->
                    dialogType.doCancelAction?.invoke(this@ErrorDialogActivity)
                    finish()
                }
            }

            // Non-cancellable dialogs ignore back and outside taps, so only the buttons close
            // them.
            setCancelable(dialogType.cancellable)
            if (dialogType.cancellable) {
                setOnDismissListener {
                    // A button tap already called finish before the dialog dismisses, so the
                    // isFinishing check prevents a second finish.
                    if (!isFinishing) finish()
                }
                // The layout must contain R.id.root, or the !! throws.
                findViewById<View>(R.id.root)!!.setOnClickListener { finish() }
            }
        }.show()
    }
}
