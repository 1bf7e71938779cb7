package app.listener;

public interface Callback2 {
    void onEvent(String event);
}
