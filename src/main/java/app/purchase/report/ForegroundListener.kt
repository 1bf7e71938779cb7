package app.purchase.report

import app.briviro.BriviRoHelper
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager

class ForegroundListener : ASDKAppLifecycleManager.BackgroundListener {
    override fun onBackgroundChanged(isForeground: Boolean) {
        // Posts turn_foreground on every state change, whatever isForeground holds.
        BriviRoHelper.postCustomEvent("turn_foreground", mutableMapOf())
    }
}
