/*
 * Decides whether a single event is sampled for a given SamplingRate, and logs the branch taken
 * when debug mode is on.
 */
package app.sampling;

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import Logs.Log2;

public final class SamplingUtils {
    public static Random random;

    public static boolean shouldSample(SamplingRate samplingRate) {
        // A null rate means there is no limit, so the event is always kept.
        if (samplingRate == null) {
            return true;
        }
        int numerator = samplingRate.numerator;
        int denominator = samplingRate.denominator;
        // Since the denominator is 10000, this holds only for a numerator of 0 or below, and such
        // rates always return false.
        if (numerator * 10000 < denominator) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "sampleRate (" + numerator + "/" + denominator + ") < 0.0001, skip sample directly!");
            }
        } else if (numerator >= denominator) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "sampleRate: (" + numerator + "/" + denominator + ") >= 1, do sample directly!");
            }
            return true;
        } else if (ThreadLocalRandom.current().nextInt(denominator) + 1 <= numerator) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "this sampling hits for samplingRate: (" + numerator + "/" + denominator + ")!");
            }
            return true;
        }
        return false;
    }
}
