package com.tencent.qqlive.module.videoreport.inner;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import app.melbevel.Ou3007u3007u3007o;

/**
 * Stand-in for the core of the outside videoreport tracking library (no registry serves it): it
 * only keeps the debug flag, the per-element report policies and the default configuration in
 * memory, for the members this project calls.
 */
public final class VideoReportInner {
    private static final VideoReportInner INSTANCE = new VideoReportInner();

    public boolean debugMode;
    public final Configuration configuration = new Configuration();
    public final Map<View, Ou3007u3007u3007o.O8u3007oO8u300788_2> clickPolicies = new WeakHashMap<>();
    public final Map<View, Ou3007u3007u3007o.u3007O8_2> exposePolicies = new WeakHashMap<>();
    public final Map<View, Ou3007u3007u3007o.u3007Ooo_2> endExposePolicies = new WeakHashMap<>();

    public static VideoReportInner getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public Ou3007u3007u3007o.O8u3007oO8u300788_2 getElementClickPolicy(View view) {
        return clickPolicies.get(view);
    }

    public Ou3007u3007u3007o.u3007O8_2 getElementExposePolicy(View view) {
        return exposePolicies.get(view);
    }

    public Ou3007u3007u3007o.u3007Ooo_2 getElementEndExposePolicy(View view) {
        return endExposePolicies.get(view);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Default policies for elements that set none; null means no default. */
    public static final class Configuration {
        public Ou3007u3007u3007o.O8u3007oO8u300788_2 〇o〇0O〇0O;
        public Ou3007u3007u3007o.u3007O8_2 〇〇;
        public Ou3007u3007u3007o.u3007Ooo_2 〇00oOOo;
    }
}
