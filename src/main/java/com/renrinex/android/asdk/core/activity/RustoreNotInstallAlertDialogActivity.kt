/*
 * Shows a dialog from ASDKManager inside a bare activity with no transition animation, and
 * finishes the activity once the dialog's confirm callback runs.
 */
package com.renrinex.android.asdk.core.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrinex.android.asdk.core.ASDKManager

class RustoreNotInstallAlertDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

// 禁用Activity切换动画
        overridePendingTransition(0, 0)  // 入场动画、退场动画都设为0

        ASDKManager.showRustoreNotInstallDialog(this,onConfirmClick = {
            finish()
        })
    }
}
