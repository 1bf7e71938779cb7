/*
 * Fills the video-end report fields with defaults: null error code, zero times and zero
 * percentage.
 */
package app.report2;

import java.util.Locale;
import java.util.Map;

/**
 * Report params for 'dt_vdend'
 *
 */

public final class VideoEndParams extends ValidatedParams<VideoEndParams> {

    @Override
    public final void fillParams(Map<String, String> params) {
        putParam(params, "video_error_code", null);
        putParam(params, "play_end_time", 0L);
        putParam(params, "play_lvtm", 0L);
        // Formatting follows the device locale, so the separator may be a comma, as in "0,00".
        putParam(params, "play_per", String.format(Locale.getDefault(), "%.2f", 0.0));
    }
}
