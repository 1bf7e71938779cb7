package com.tencent.qqlive.module.videoreport.inner;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import app.melbevel.ReportPolicies;

/**
 * Stand-in for the core of the outside videoreport tracking library (no registry serves it): it
 * only keeps the debug flag, the per-element report policies and the default configuration in
 * memory, for the members this project calls.
 */
public final class VideoReportInner {
    private static final VideoReportInner INSTANCE = new VideoReportInner();

    public boolean debugMode;
    public final Configuration configuration = new Configuration();
    public final Map<View, ReportPolicies.ClickPolicy> clickPolicies = new WeakHashMap<>();
    public final Map<View, ReportPolicies.ExposePolicy> exposePolicies = new WeakHashMap<>();
    public final Map<View, ReportPolicies.EndExposePolicy> endExposePolicies = new WeakHashMap<>();

    public static VideoReportInner getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public ReportPolicies.ClickPolicy getElementClickPolicy(View view) {
        return clickPolicies.get(view);
    }

    public ReportPolicies.ExposePolicy getElementExposePolicy(View view) {
        return exposePolicies.get(view);
    }

    public ReportPolicies.EndExposePolicy getElementEndExposePolicy(View view) {
        return endExposePolicies.get(view);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Default policies for elements that set none; null means no default. */
    public static final class Configuration {
        public ReportPolicies.ClickPolicy 〇o〇0O〇0O;
        public ReportPolicies.ExposePolicy 〇〇;
        public ReportPolicies.EndExposePolicy 〇00oOOo;
    }
}
