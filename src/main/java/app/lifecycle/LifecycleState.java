package app.lifecycle;

/**
 * Base of the states kept by LifecycleRegistry.
 */
public class LifecycleState {
}
