/*
 * Holds one shared registry of EventCallback listeners. getInstance always returns the same static
 * instance, and first calls NativeBridge.init when the native module flag is set.
 */
package app.listener;

import com.dallevex.security.hydeviceid.NativeBridge;

import java.util.ArrayList;

public final class CallbackRegistry {
    public static CallbackRegistry instance = new CallbackRegistry();
    public ArrayList<EventCallback> listeners = new ArrayList<>();

    public static CallbackRegistry getInstance() {
        if (NativeBridge.nativeModuleLoaded) {
            NativeBridge.init();
            return instance;
        }
        return instance;
    }
}
