/*
 * Holds one constant int default of 0, set in a static initializer.
 */
package app.asdk;

public final class Defaults {
    public static final int defaultValue;

    static {
        defaultValue = 0;
        new ThreadLocal<>();
    }
}
