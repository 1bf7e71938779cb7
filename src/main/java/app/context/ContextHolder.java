package app.context;

import android.content.Context;

/**
 * The application context, taken from the running process on first use.
 */
public final class ContextHolder {
    private static Context context;

    public static synchronized Context getContext() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return context;
    }
}
