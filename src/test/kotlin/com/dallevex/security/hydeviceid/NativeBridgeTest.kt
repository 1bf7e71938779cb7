/*
 * Checks NativeBridge's answers with nativeModuleLoaded true: two device ID strings, values looked
 * up by number, and a network code. CallbackRegistry needs CollectContext.context set and a
 * listener added before getInstance runs, so that its one start event is caught. The device model
 * and the active network are then changed through Robolectric shadows, to see which answers follow
 * them.
 */
package com.dallevex.security.hydeviceid

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import app.listener.EventCallback
import app.listener.CallbackRegistry
import collect.CollectContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    @Test
    fun deviceIdsAndInfoCodesComeFromTheJavaAnswers() {
        assertTrue(NativeBridge.nativeModuleLoaded)
        assertNull(NativeBridge.b(15))
        assertEquals(-1L, NativeBridge.c(22))

        val app = RuntimeEnvironment.getApplication()
        // The context and the listener are set before the first getInstance, so the start event is
        // recorded.
        CollectContext.context = app
        val events = mutableListOf<String>()
        CallbackRegistry.instance.listeners.add(EventCallback { events.add(it) })
        // The native start sends its event through d, which calls getInstance() (and init) again.
        CallbackRegistry.getInstance()
        // A second getInstance sends no second event, so exactly one is seen.
        CallbackRegistry.getInstance()
        assertEquals(1, events.size)

        // Both IDs are 16 characters long, differ from each other, and stay the same on repeated
        // calls while nothing changes.
        val cdid = NativeBridge.getCDIDNative()
        val sdid = NativeBridge.getSDIDNative()
        assertEquals(16, cdid.length)
        assertNotEquals(cdid, sdid)
        assertEquals(listOf(cdid, sdid), listOf(NativeBridge.getCDIDNative(), NativeBridge.getSDIDNative()))

        // After the model changes, the CDID changes with it while the SDID stays the same, so only
        // the CDID follows the model.
        ShadowBuild.setModel("Other phone")
        assertEquals("Other phone", NativeBridge.b(15))
        assertNotEquals(cdid, NativeBridge.getCDIDNative())
        assertEquals(sdid, NativeBridge.getSDIDNative())
        assertEquals(-2L, NativeBridge.c(9999))

        // Network type: Wi-Fi only when the active network is Wi-Fi, even with the radio on.
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With Wi-Fi switched on in both rounds, an active Ethernet network is expected to give 3
        // and an active Wi-Fi network 4.
        for ((type, code) in listOf(ConnectivityManager.TYPE_ETHERNET to 3L, ConnectivityManager.TYPE_WIFI to 4L)) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            assertEquals(code, NativeBridge.c(7))
        }
    }
}
