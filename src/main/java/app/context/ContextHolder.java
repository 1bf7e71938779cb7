/*
 * Keeps the application context, looked up by reflection on first request, and a concurrent set of
 * switched-off module numbers.
 */
package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application context, taken from the running process on first use, and the on/off switches
 * of the device-id modules (all on until switched off).
 */
public final class ContextHolder {
    private static Context context;
    /**
     * Only switched-off modules are stored, so an unknown module number counts as enabled. The set
     * is concurrent, so isEnabled and setEnabled need no lock.
     */
    private static final Set<Integer> disabledModules = ConcurrentHashMap.newKeySet();

    private ContextHolder() {
    }

    public static synchronized Context getContext() {
        if (context == null) {
            try {
                // A null result is not kept, and neither is a failed lookup, so the next call
                // tries the reflective lookup again.
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return context;
    }

    public static boolean isEnabled(int module) {
        return !disabledModules.contains(module);
    }

    public static void setEnabled(int module, boolean enabled) {
        if (enabled)
            disabledModules.remove(module);
        else
            disabledModules.add(module);
    }
}
