/*
 * Classifies the active connection as an integer code and reads the wlan0 hardware address.
 * getNetworkType returns 0 when permission is missing, there is no usable network, the type is not
 * recognised or a lookup fails; it returns 1 for Wi-Fi and 2 to 5 for cellular groups. It takes a
 * NetworkCapabilities path above API 28 and a NetworkInfo path otherwise, with the same groupings.
 * Both methods catch exceptions and fall back to 0 or an empty string.
 */
package app.asdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import Logs.Log2 as SdkLog
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtil {

    fun getNetworkType(ctx: Context): Int {
        val hasNetPermission = ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
        // Checked first so that neither path queries ConnectivityManager without
        // ACCESS_NETWORK_STATE.
        if (!hasNetPermission) {
            return 0
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            try {
                val connectivity = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivity.activeNetwork
                if (activeNetwork == null) {
                    return 0
                }
                // A null capabilities result throws here and is caught below, giving 0.
                val networkCapabilities = connectivity.getNetworkCapabilities(activeNetwork)!!
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 1
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Any exception from reading the telephony type, including a permission
                    // refusal, is also caught below and gives 0.
                    val manager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val networkType = manager.networkType
                    if (networkType != TelephonyManager.NETWORK_TYPE_NR) {
                        // Example: NETWORK_TYPE_LTE gives 4, HSPA gives 3 and EDGE gives 2; any
                        // type not listed, including unknown, gives 0.
                        return when (networkType) {
                            TelephonyManager.NETWORK_TYPE_GPRS,
                            TelephonyManager.NETWORK_TYPE_EDGE,
                            TelephonyManager.NETWORK_TYPE_CDMA,
                            TelephonyManager.NETWORK_TYPE_1xRTT,
                            TelephonyManager.NETWORK_TYPE_IDEN,
                            TelephonyManager.NETWORK_TYPE_GSM -> 2
                            TelephonyManager.NETWORK_TYPE_UMTS,
                            TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSUPA,
                            TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_HSPAP,
                            TelephonyManager.NETWORK_TYPE_EVDO_0,
                            TelephonyManager.NETWORK_TYPE_EVDO_A,
                            TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_EVDO_B,
                            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3
                            TelephonyManager.NETWORK_TYPE_LTE,
                            TelephonyManager.NETWORK_TYPE_IWLAN,
                            19 -> 4
                            else -> 0
                        }
                    }
                    // Reached only for NETWORK_TYPE_NR.
                    return 5
                } else {
                    // An active network with neither Wi-Fi nor cellular transport, such as
                    // Ethernet, gives 0.
                    return 0
                }
            } catch (e: Exception) {
                SdkLog.log(e.message ?: "")
                return 0
            }
        }
        // API 28 and below use the deprecated NetworkInfo API; a lookup failure is treated as no
        // network.
        var networkInfo: NetworkInfo?
        try {
            networkInfo = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        } catch (e: Exception) {
            SdkLog.log(e.message ?: "")
            networkInfo = null
        }
        if (networkInfo == null || !networkInfo.isAvailable) {
            return 0
        }
        // Subtypes are TelephonyManager network type codes, grouped like the branch above.
        if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
            when (networkInfo.subtype) {
                1, 2, 4, 7, 11, 16 -> return 2
                3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> return 3
                13, 18, 19 -> return 4
                20 -> return 5
                else ->try {
                    val subtypeName = networkInfo.subtypeName
                    if (subtypeName.equals("TD-SCDMA", ignoreCase = true) || subtypeName.equals(
                            "WCDMA",
                            ignoreCase = true
                        )
                    ) {
                        return 3
                    }
                    if (subtypeName.equals("CDMA2000", ignoreCase = true)) {
                        return 3
                    }
                    return 0
                } catch (e: Exception) {
                    return 0
                }
            }
        }
        // Non-mobile types other than Wi-Fi give 0.
        if (networkInfo.type != ConnectivityManager.TYPE_WIFI) {
            return 0
        }
        return 1
    }

    /**
     * Only the interface named wlan0 is read; if it is absent, has no hardware address, or
     * enumeration throws, the result is an empty string.
     */
    fun getMacAddress(): String {
        try {
            val all: MutableList<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (nif.getName().equals("wlan0", ignoreCase = true)) {
                    val macBytes = nif.getHardwareAddress()
                    if (macBytes == null) {
                        return ""
                    }
                    val macText = StringBuilder()
                    val byteIterator = macBytes.iterator()
                    while (byteIterator.hasNext()) {
                        val b = byteIterator.next()
                        // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A
                        // and 0xFF build "0A:FF:".
                        macText.append(String.format("%02X:", b))
                    }
                    // Drops the trailing colon, leaving "0A:FF"; an empty address stays empty.
                    if (macText.length > 0) {
                        macText.deleteCharAt(macText.length - 1)
                    }
                    return macText.toString()
                }
            }
        } catch (e: Exception) {
            SdkLog.log("Get mac address exception. " + e.message)
        }
        return ""
    }
}
