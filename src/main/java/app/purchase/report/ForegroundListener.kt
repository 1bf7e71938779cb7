package app.purchase.report

import app.briviro.BriviRoHelper
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager

class ForegroundListener : ASDKAppLifecycleManager.AppStateCallback {
    override fun onAppStateChanged(isForeground: Boolean) {
        // Posts turn_foreground on every state change, whatever isForeground holds.
        BriviRoHelper.postCustomEvent("turn_foreground", mutableMapOf())
    }
}
