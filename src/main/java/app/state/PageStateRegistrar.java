/*
 * A single LifecycleState that registers itself with the shared LifecycleRegistry.
 */
package app.state;

import app.lifecycle.LifecycleRegistry;
import app.lifecycle.LifecycleState;

public final class PageStateRegistrar extends LifecycleState {

    /**
     * Holder idiom: the instance is created and registered once, on first access to
     * RegistrarHolder.
     */
    public static final class RegistrarHolder {
        public static final PageStateRegistrar instance = new PageStateRegistrar();

        static {
            // Runs after the field initializer in source order, so instance is already non-null
            // when registered.
            LifecycleRegistry.Holder.instance.register(instance);
        }
    }
}
