package app.purchase.report

import android.app.Application
import com.renrinex.android.asdk.core.ASDKManager

object StringListener {

    /**
     * Read once on first access to StringListener; the reference isn't read again afterwards.
     */
    val app: Application = ASDKManager.app
}
