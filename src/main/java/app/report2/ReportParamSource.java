package app.report2;

/**
 * Marker interface implemented by report tasks.
 */
public interface ReportParamSource {
}
