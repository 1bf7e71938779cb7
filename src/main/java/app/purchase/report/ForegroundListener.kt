package app.purchase.report

import app.briviro.BriviRoHelper
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager

class ForegroundListener : ASDKAppLifecycleManager.BackgroundListener {
    override fun onBackgroundChanged(isBackground: Boolean) {
        // Posts turn_foreground on every state change, whatever isBackground holds.
        BriviRoHelper.postCustomEvent("turn_foreground", mutableMapOf())
    }
}
