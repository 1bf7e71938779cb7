/*
 * Runs a one-shot action on the next global layout: it hands the stored activity to the tracker,
 * then unregisters itself from the view's tree observer so later layout passes don't repeat it.
 */
package app.scroll;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ActivityTracker tracker;
    public final Activity activity;
    public final View view;

    public ActivityLayoutListener(ActivityTracker activityTracker, Activity activity, View highestView) {
        this.tracker = activityTracker;
        this.activity = activity;
        this.view = highestView;
    }

    @Override
    public final void onGlobalLayout() {
        tracker.trackActivity(activity);
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
