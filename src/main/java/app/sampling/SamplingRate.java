/*
 * Holds a sampling numerator counted out of a fixed 10000, plus a separate float rate.
 * SamplingUtils reads the numerator and denominator, while toString prints only the rate.
 */
package app.sampling;

import util.LogMessageBuilder;

public final class SamplingRate {
    public final int numerator;
    // Always 10000; the numerator is counted against it.
    public final int denominator;
    public final float rate;

    public SamplingRate(int numerator, float rate) {
        this.numerator = numerator;
        this.denominator = 10000;
        this.rate = rate;
    }

    @Override
    public final String toString() {
        return LogMessageBuilder.newBuilder("SamplingRate{").append(this.rate).append('}').toString();
    }
}
