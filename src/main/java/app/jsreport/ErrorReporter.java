/*
 * Writes one error-level line under the tag JSAPI-CALL for each failed call.
 */
package app.jsreport;

import android.util.Log;

/**
 * Reports a failed JS API call (also named tracking.Trackers.report): where it failed, why, and
 * the page's input; it ends the call's timing, if ReportTracker started one.
 */
public final class ErrorReporter {
    public static void logError(String moment, String msg, String input) {
        // The timing key is moment plus input, the same concatenation that ReportTracker.log must
        // have received. getRecord removes the start, so a second report of the same call has no
        // costTime.
        ReportRecord record = ReportTracker.getRecord(moment + input);
        Log.e("JSAPI-CALL", moment + " " + msg + " input:" + input + " url:" + ReportContext.url
                + (record == null ? "" : " costTime:" + record.costTime));
    }
}
