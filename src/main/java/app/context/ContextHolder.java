package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application context for code that gets none passed, and the on/off switches of the
 * device-id modules (all on until switched off).
 */
public final class ContextHolder {
    private static Context context;
    private static final Set<Integer> disabledModules = ConcurrentHashMap.newKeySet();

    private ContextHolder() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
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
