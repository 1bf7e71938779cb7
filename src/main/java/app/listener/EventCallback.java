/*
 * Callback that receives an event by its string name.
 */
package app.listener;

public interface EventCallback {
    void onEvent(String event);
}
