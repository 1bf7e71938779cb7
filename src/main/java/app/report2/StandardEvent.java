/*
 * Each constant carries its event code in codeName, fixed at construction; the code is codeName,
 * not name().
 */
package app.report2;

/**
 * Standard video events and their event codes.
 *
 */
public enum StandardEvent {

    /**
     * Event for dt_vdstart
     */
    VIDEO_START("dt_vdstart"),

    /**
     * Event for dt_vdend
     */
    VIDEO_END("dt_vdend");

    /**
     * Holds the event code string, e.g. "dt_vdstart" for VIDEO_START.
     */
    public final String codeName;

    StandardEvent(String codeName) {
        this.codeName = codeName;
    }
}
