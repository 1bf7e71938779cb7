package app.sampling;

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import Logs.Log2;

public final class SamplingUtils {
    public static Random random;

    public static boolean shouldSample(SamplingRate samplingRate) {
        if (samplingRate == null) {
            return true;
        }
        int i = samplingRate.numerator;
        int i2 = samplingRate.denominator;
        if (i * 10000 < i2) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "sampleRate (" + i + "/" + i2 + ") < 0.0001, skip sample directly!");
            }
        } else if (i >= i2) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "sampleRate: (" + i + "/" + i2 + ") >= 1, do sample directly!");
            }
            return true;
        } else if (ThreadLocalRandom.current().nextInt(i2) + 1 <= i) {
            if (VideoReportInner.getInstance().isDebugMode()) {
                Log2.log("SamplingUtils", "this sampling hits for samplingRate: (" + i + "/" + i2 + ")!");
            }
            return true;
        }
        return false;
    }
}
