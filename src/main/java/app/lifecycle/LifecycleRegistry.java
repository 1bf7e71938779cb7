/*
 * Keeps one shared list of lifecycle states, reached through Holder.instance. register adds a
 * state only if the list does not already hold it.
 */
package app.lifecycle;

import util.CallbackList;

/**
 * Keeps each registered lifecycle state once.
 */
public final class LifecycleRegistry {
    public static final String tag = "LifecycleRegistry";

    public final CallbackList<LifecycleState> states = new CallbackList<>();

    public final void register(LifecycleState state) {
        states.addIfAbsent(state);
    }

    /**
     * The instance is built when Holder is first used, and class initialization runs only once, so
     * every caller gets the same registry.
     */
    public static final class Holder {
        public static final LifecycleRegistry instance = new LifecycleRegistry();
    }
}
