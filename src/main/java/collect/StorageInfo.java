/*
 * Sizes in bytes: RAM through ActivityManager, and external storage and the data partition through
 * StatFs.
 */
package collect;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Memory and storage sizes in bytes.
 */
public final class StorageInfo {
    private StorageInfo() {
    }

    public static long getMemorySize(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is the total memory the kernel can use, not the free memory.
        return info.totalMem;
    }

    public static long getSdcardAvailableSize() {
        // A new StatFs per call makes each value current for the filesystem holding that path.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static long getSdcardTotalSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    public static long getSystemAvailableSize() {
        // Free bytes on the data partition, counted as available to apps.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getSystemTotalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
