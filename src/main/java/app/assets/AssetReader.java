/*
 * Loads a named file from the app's assets as UTF-8 text, giving an empty string if opening or
 * reading throws; the stream is closed in the finally block whether or not reading succeeded.
 */
package app.assets;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import jsbridge.JsApiMarker;

public final class AssetReader {
    public static JsApiMarker readerInstance = new JsApiMarker() {
    };

    public static String readAsset(Context context, String fileName) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(fileName);
            int length = is.available();
            byte[] data = new byte[length];
            is.read(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception was caught, since the try block returns otherwise.
        return "";
    }

    public static boolean isAvailable() {
        return true;
    }
}
