package app.report2;

import android.widget.Toast;

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner;

import java.util.HashMap;

import app.context.ContextHolder;
import Logs.Log2;

/**
 * Maps standard events to their param classes.
 */
public final class ParamRegistry {
    /**
     * Keyed by StandardEvent constants; filled once in the static initializer below.
     */
    public static final HashMap eventClasses = new HashMap<>();

    static {
        eventClasses.put(StandardEvent.VIDEO_START, VideoStartParams.class);
        eventClasses.put(StandardEvent.VIDEO_END, VideoEndParams.class);
    }

    // Logs the message and, in debug mode only, shows it as a toast.
    public static void logAndToast(String msg) {
        Log2.error("StdEventParamChecker", msg);
        // Always logs at error level. Toast.show needs a Looper thread, so debug-mode callers
        // should be on the main thread.
        if (VideoReportInner.getInstance().isDebugMode()) {
            Toast.makeText(ContextHolder.getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
}
