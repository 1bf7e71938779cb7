/*
 * AppHolder must first be touched after ASDKManager.init has set app, or access throws.
 */
package app.purchase.report

import android.app.Application
import com.renrinex.android.asdk.core.ASDKManager

object AppHolder {

    /**
     * Read once on first access to AppHolder; the reference isn't read again afterwards.
     */
    val app: Application = ASDKManager.app
}
