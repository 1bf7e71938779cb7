/*
 * Stores and reads single string values in the app-private SharedPreferences file "app_asdk_sp".
 */
package app.asdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class AsdkPrefs {

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).edit();
        // commit() writes synchronously on the calling thread.
        editor.putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // A missing key gives "" rather than null.
        return context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).getString(key, "");
    }

}
