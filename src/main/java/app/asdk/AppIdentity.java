/*
 * Reads this app's package info with its signatures once, when the class loads, and keeps it in a
 * shared static field. getSignatureHash uses that field to build a lowercase hex SHA-1 of the
 * first signing certificate and caches the result in another static field. getAndroidId is
 * separate and queries Settings.Secure each time it is called.
 */
package app.asdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.text.TextUtils;

import com.renrinex.android.asdk.core.ASDKManager;

import java.security.MessageDigest;

public final class AppIdentity {

    public static PackageInfo packageInfo;

    static {
        try {
            packageInfo = ASDKManager.app.getPackageManager().getPackageInfo(ASDKManager.app.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAndroidId(Context mContext) {
        String devId = null;
        if (TextUtils.isEmpty(devId)) {
            devId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return devId;
    }

    public static String signatureHash;

    public static String getSignatureHash() {
        // Returns the cached string after the first successful call.
        if (!TextUtils.isEmpty(signatureHash)) {
            return signatureHash;
        }
        try {
            Signature[] signatures = packageInfo.signatures;
            Signature sign = signatures[0];
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            sha.update(sign.toByteArray());
            byte[] digest = sha.digest();

            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0–255, so byte -1 becomes "ff"; the
                // 20-byte SHA-1 digest becomes 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return signatureHash = hex.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
