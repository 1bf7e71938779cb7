/*
 * Holds a shared MessageDigest slot and the lowercase hex digit table.
 */
package app.asdk;

import java.security.MessageDigest;

public final class DigestUtil {

    public static MessageDigest digest;
    /**
     * Index 0–15 maps a nibble to its hex character.
     */
    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

}
