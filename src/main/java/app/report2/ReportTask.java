package app.report2;

import java.util.HashMap;
import java.util.Map;

/**
 * Base record for a report attempt. Subclasses define what should be checked and
 * validated for an event.
 */
public abstract class ReportTask<T> implements ReportParamSource {
    public HashMap params = new HashMap<>();

    /**
     * Checks the required params.
     *
     * @return the check result, including whether result is successful, and
     * any tips if there is any error
     */
    public abstract CheckResult check();

    /**
     * The key is written even for a null value, so a map that rejects null values would throw.
     */
    public final void putParam(Map<String, String> map, String key, Object value) {
        map.put(key, value == null ? null : value.toString());
    }

    /**
     * Carries the overall validity and a text listing every missing param.
     */
    public static final class CheckResult {
        public final boolean valid;
        public final String message;

        public CheckResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

}
