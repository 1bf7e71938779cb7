/*
 * Static fields that are null until set, so a url never assigned appears as url:null in
 * ErrorReporter's line.
 */
package app.jsreport;

/**
 * What JS API reports say about the page (also named tracking.SessionInfo): its URL, the first
 * Activity a JS API object was bound to, and the top Activity.
 */
public final class ReportContext {
    public static String url;
    public static String firstBindActivity;
    public static String topActivity;
}
