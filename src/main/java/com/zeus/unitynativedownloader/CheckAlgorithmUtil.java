package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Check values of a downloaded file.
 */
public class CheckAlgorithmUtil {
    /**
     * Lower-case hex MD5 of the file, or null when it cannot be read.
     */
    public static String getMD5FromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0)
                md.update(buffer, 0, len);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("Unity", "[CheckAlgorithmUtil]" + e);
            return null;
        }
    }

    /**
     * CRC32 of the file as a signed int, or 0 when it cannot be read.
     */
    public static int getCrc32FromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0)
                crc.update(buffer, 0, len);
            return (int) crc.getValue();
        } catch (IOException e) {
            Log.e("Unity", "[CheckAlgorithmUtil]" + e);
            return 0;
        }
    }
}
