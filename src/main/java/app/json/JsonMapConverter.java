/*
 * Turns JSON object text into a map of its top-level values, and turns a map back into JSON text.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON object text to and from a map.
 */
public final class JsonMapConverter {
    /** A mutable map of the object's top-level entries; null for empty or non-object text. */
    public static Map<String, Object> parse(String json) {
        // Null, empty, malformed or non-object text all return null, never an empty map.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values stay as org.json returns them, so nested objects are JSONObject, arrays
                // are JSONArray and JSON null is JSONObject.NULL.
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String serialize(Map map) {
        return new JSONObject(map).toString();
    }
}
