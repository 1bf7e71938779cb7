/*
 * Keeps start times by key in a map guarded by the class lock, so log and getRecord do not
 * interleave.
 */
package app.jsreport;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Times JS API calls: log(key) marks the start, getRecord(key) ends it (null if it never started).
 */
public final class ReportTracker {
    private static final HashMap<String, Long> startTimes = new HashMap<>();

    public static synchronized void log(String key) {
        // elapsedRealtime ignores wall-clock changes, so costTime cannot go negative. Logging the
        // same key again restarts its timer.
        startTimes.put(key, SystemClock.elapsedRealtime());
    }

    public static synchronized ReportRecord getRecord(String key) {
        // remove makes each start usable only once.
        Long start = startTimes.remove(key);
        if (start == null) {
            return null;
        }
        ReportRecord record = new ReportRecord();
        record.costTime = SystemClock.elapsedRealtime() - start;
        return record;
    }
}
