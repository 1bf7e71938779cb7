/*
 * Groups three policy enums, each with the single value REPORT_NONE.
 */
package app.melbevel;

/**
 * Element report policies: click, expose and end-expose.
 */
public final class ReportPolicies {
    public enum ClickPolicy {
        REPORT_NONE
    }

    public enum ExposePolicy {
        REPORT_NONE
    }

    public enum EndExposePolicy {
        REPORT_NONE
    }
}
