/*
 * Holds shared registration state for activity lifecycle callbacks: a keyed map, a typed callback
 * list, a set of registered ids and a lock object, none guarded by this class itself.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

import util.CallbackList;

public final class ActivityCallbackManager {
    {
        // main-thread handler is created but not kept
        new Handler(Looper.getMainLooper());
    }
    public HashMap keyedCallbacks = new HashMap();
    public CallbackList<ActivityLifecycleCallback> callbacks = new CallbackList<>();

    public final Object lock = new Object();
    public HashSet registeredIds = new HashSet();
}
