/*
 * Lazily reads jsapi/saveImage.js from assets into a static field shared by all callers. An empty
 * or null read is not kept, so the next call reads again.
 */
package jsbridge;

import android.content.Context;
import android.text.TextUtils;

import app.assets.AssetReader;

/**
 * 存放js内容类
 */
public final class SaveImageScript {
    public static String saveImageScript;

    /**
     * 获取js
     * @param context context
     * @return js
     */
    public static String getSaveImageScript(Context context) {
        if (!TextUtils.isEmpty(saveImageScript)) {
            return saveImageScript;
        }
        saveImageScript = AssetReader.readAsset(context, "jsapi/saveImage.js");
        return saveImageScript;
    }
}
