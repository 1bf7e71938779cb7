package app.asdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class AsdkPrefs {

    public static void putString2(Context context, String key, String string) {
        SharedPreferences.Editor editor = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).edit();
        // commit writes synchronously and blocks until the write finishes.
        editor.putString(key, string).commit();
    }

    public static String getString2(Context context, String key) {
        // Missing keys read as an empty string.
        return context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE).getString(key, "");
    }

}
