/*
 * Builds the JSON envelope for a network request: a fresh random 16-byte IV, an 8-byte timestamp
 * of seconds followed by the UTF-8 parameters as payload, and the result from NetCore under
 * "value". The "init_asdk" method goes to NetCore's init variant; every other method uses the
 * general one.
 */
package app.asdk;

import android.util.Base64;

import com.renrinex.android.asdk.core.NetCore;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestEncoder {

    public static JSONObject buildRequest(String requestParams, String methodType) throws JSONException {
        byte[] iv = new byte[16];
        // A new IV is generated on every call, so two calls with the same parameters still send
        // different IVs.
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(iv);
        long seconds = System.currentTimeMillis() / 1000;
        byte[] payload = new byte[8];
        // big-endian timestamp prefix
        for (int i = 0; i < payload.length; i++) {
            // The shift is 56 for i=0 and falls by 8 down to 0 for i=7; for seconds 0x01020304 the
            // bytes are 00 00 00 00 01 02 03 04.
            payload[i] = (byte) (seconds >> (payload.length * 8 - (8 + (i * 8))));
        }
        byte[] paramBytes = requestParams.getBytes(StandardCharsets.UTF_8);
        // copyOf grows the array to 8 + n bytes and keeps the timestamp; the next line copies the
        // parameters in after it.
        payload = Arrays.copyOf(payload, paramBytes.length + 8);
        System.arraycopy(paramBytes, 0, payload, 8, paramBytes.length);
        String value;
        // The literal comes first so a null methodType falls to the general branch without a
        // NullPointerException.
        if ("init_asdk".equals(methodType)) {
            value = NetCore.instance.getInitGZipRequestString(payload, iv);
        } else {
            value = NetCore.instance.getGZipRequestString(payload, iv);
        }
        JSONObject request = new JSONObject();
        request.put("method", methodType);
        // NO_WRAP keeps the Base64 IV on one line with no newline inside the JSON value.
        request.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        request.put("value", value);
        return request;
    }

}
