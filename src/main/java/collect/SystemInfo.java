/*
 * CPU and OS details from Runtime, sysfs, /proc and Build; file reads fail quietly and fall back
 * to defaults.
 */
package collect;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and OS facts. getCpuInfo also fills cpuCoreCount and cpuFrequency (max kHz of cpu0).
 */
public final class SystemInfo {
    public static int cpuCoreCount;
    public static long cpuFrequency;

    private SystemInfo() {
    }

    public static String getCpuInfo(Context context) {
        // The side effects come first, so both static fields are filled even when the name lookup
        // falls back.
        cpuCoreCount = Runtime.getRuntime().availableProcessors();
        String freq = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            // A missing file or non-numeric text gives 0; the value is in kHz, so "2841600" is
            // about 2.84 GHz.
            cpuFrequency = freq == null ? 0 : Long.parseLong(freq.trim());
        } catch (NumberFormatException e) {
            cpuFrequency = 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first line that starts with either key wins.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // The text after the first colon, trimmed: "Hardware\t: X1" gives "X1"; a line
                    // without a colon returns whole, since indexOf gives -1.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
        }
        // No matching line, or an unreadable file, returns Build.HARDWARE.
        return Build.HARDWARE;
    }

    /**
     * null when the file cannot be read, and also for an empty file.
     */
    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The build type, e.g. "user" or "userdebug".
     */
    public static String getOsVersionType(Context context) {
        return Build.TYPE;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }
}
