/*
 * Static values the host app sets for reports, plus a lookup of the running package's identity.
 */
package collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The ids and names that the device-id reports carry, set by the host app.
 */
public final class ReportAppInfo {
    public static String appId;
    /**
     * configId starts as "", while the other fields start as null.
     */
    public static String configId = "";
    public static String packageName;
    public static String appName;

    private ReportAppInfo() {
    }

    public static String getConfigId() {
        return configId;
    }

    /**
     * The running app as "package&&versionName&&versionCode".
     */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Package a.b at version 1.2 with code 7 gives "a.b&&1.2&&7"; a null versionName
            // prints "null".
            return pi.packageName + "&&" + pi.versionName + "&&" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives "" instead of throwing.
            return "";
        }
    }
}
