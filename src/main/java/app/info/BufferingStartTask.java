package app.info;

/**
 * Task registered for its player info code by OnInfoTaskManager.
 */
public final class BufferingStartTask {
}
