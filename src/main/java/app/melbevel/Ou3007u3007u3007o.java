package app.melbevel;

/**
 * Element report policies: click, expose and end-expose.
 */
public final class Ou3007u3007u3007o {
    public enum O8u3007oO8u300788_2 {
        REPORT_NONE
    }

    public enum u3007O8_2 {
        REPORT_NONE
    }

    public enum u3007Ooo_2 {
        REPORT_NONE
    }
}
