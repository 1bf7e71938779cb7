/*
 * A fixed dialog for when an old version is installed: the OK button opens a store link, it has a
 * cancel button, no title, and stays cancellable.
 */
package ru.jalnotro.sdk.presentation.entity

import com.renrinex.android.asdk.core.R
import ru.jalnotro.sdk.extension.openLink

class OldAppInstalledDialogType : DialogType(
    text = StringProvider.Res(R.string.text_app_old_app_installed),
    okButton = StringProvider.Res(R.string.button_download_jalnotro),
    doOkAction = @JvmSerializableLambda {
        it.openLink("https://app-store.example/")
    },
    cancelButton = StringProvider.Res(R.string.button_cancel)
)
