/*
 * Device descriptors for collection. Most getters return Build fields and ignore their Context.
 * Screen data comes from display metrics, and the software id is generated once and then kept in
 * preferences.
 */
package collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device facts from Build and the display; the software device id is a random id kept in the
 * app's preferences.
 */
public final class HardwareInfo {
    public static final class ScreenInfo {
        public String resolution;
        public int densityDpi;
    }

    private HardwareInfo() {
    }

    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getBoard(Context context) {
        return Build.BOARD;
    }

    public static String getPlatform(Context context) {
        // SOC_MODEL exists from Android 12 (API 31); older systems fall back to HARDWARE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
    }

    public static String getHardware(Context context) {
        return Build.HARDWARE;
    }

    public static String getBuildInfo(Context context) {
        return Build.FINGERPRINT;
    }

    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScreenInfo info = new ScreenInfo();
        // Width comes first: 1080 by 2400 pixels gives "1080*2400".
        info.resolution = dm.widthPixels + "*" + dm.heightPixels;
        info.densityDpi = dm.densityDpi;
        return info;
    }

    /**
     * synchronized, so two first calls cannot both generate and store different ids.
     */
    public static synchronized String getSoftwareDeviceId() {
        SharedPreferences prefs = CollectContext.context.getSharedPreferences("hydeviceid", Context.MODE_PRIVATE);
        String id = prefs.getString("sdid", null);
        // Only a missing id creates one; after that, the stored id is returned unchanged.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background and the id is returned at once; cleared app data
            // means a new id.
            prefs.edit().putString("sdid", id).apply();
        }
        return id;
    }
}
