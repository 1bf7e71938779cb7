/*
 * costTime is filled in by ReportTracker.getRecord and read by ErrorReporter.
 */
package app.jsreport;

/**
 * One timed JS API call: the milliseconds from ReportTracker.log to ReportTracker.getRecord.
 */
public final class ReportRecord {
    public long costTime;
}
