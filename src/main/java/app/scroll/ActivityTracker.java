/*
 * Walks an activity's whole view tree depth-first from the decor view and opens a scroll session
 * for each view that is itself a scroll container.
 */
package app.scroll;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Starts a scroll session for each scroll container in an activity's views.
 */
public final class ActivityTracker {
    public final void trackActivity(Activity activity) {
        trackTree(activity.getWindow().getDecorView());
    }

    private void trackTree(View view) {
        ScrollInfo info = ScrollUtils.getScrollInfo(view);
        // getScrollInfo also matches ancestors; the identity check keeps only the container
        // itself, so a child inside a ScrollView starts nothing.
        if (info != null && info.viewRef.get() == view) {
            ScrollTracker.track(view, new ScrollMonitor.Session(view).callback);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                trackTree(group.getChildAt(i));
            }
        }
    }
}
