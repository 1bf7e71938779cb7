/*
 * Fills the video-start report with a play_start_time of "0".
 */
package app.report2;

import java.util.Map;

public final class VideoStartParams extends ValidatedParams<VideoStartParams> {

    @Override
    public final void fillParams(Map<String, String> params) {
        putParam(params, "play_start_time", String.valueOf(0L));
    }
}
