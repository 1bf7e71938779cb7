/*
 * One shared, thread-safe map of report values.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values collected for the device-id reports, sent whole as JSON (info code 500).
 */
public final class CollectedData {
    public static final CollectedData INSTANCE = new CollectedData();
    /**
     * ConcurrentHashMap throws NullPointerException on a null key or a null value.
     */
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    private CollectedData() {
    }
}
