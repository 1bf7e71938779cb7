package com.zeus.unitynativedownloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

/**
 * Network state for the downloader, read through the game's current activity.
 */
public class InternetUtil {
    private static NetworkInfo activeNetwork() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean IsNetWorkReachable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is the carrier's mobile data.
     */
    public static boolean IsCarrierDataNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
