/*
 * Maps the active connection's mobile subtype to a generation number through the deprecated
 * NetworkInfo API.
 */
package collect;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The generation of the active mobile network: 1 for 2G, 2 for 3G, 3 for 4G, 0 otherwise.
 */
public final class NetworkInfoHelper {
    private NetworkInfoHelper() {
    }

    /**
     * Reading the active network needs the network-state permission; cm must not be null.
     */
    public static int getMobileGeneration(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or Wi-Fi or any other non-mobile type, gives 0.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE)
            return 0;
        // HSPA gives 2 and LTE gives 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            // NR (5G) and every unlisted subtype land here and give 0.
            default:
                return 0;
        }
    }
}
