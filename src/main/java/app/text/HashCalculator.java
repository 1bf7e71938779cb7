/*
 * Adds a seed to a string's hashCode, then multiplies; overflow wraps.
 */
package app.text;

public final class HashCalculator {
    public static int hashMix(String text, int seed, int multiplier) {
        final int mixed = text.hashCode() + seed;
        return mixed * multiplier;
    }
}
