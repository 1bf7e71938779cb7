/*
 * Declares six hooks, each receiving the Activity whose create, start, resume, pause, stop or
 * destroy transition is being reported.
 */
package app.lifecycle;

import android.app.Activity;

public interface ActivityLifecycleCallback {
    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
