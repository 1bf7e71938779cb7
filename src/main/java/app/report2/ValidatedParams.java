/*
 * Requires PlaySessionId and VideoContentId in the inherited params map: check() flags each that
 * is null or has an empty string form, while subclasses add event fields through fillParams, which
 * check() does not call.
 */
package app.report2;

import android.text.TextUtils;

import java.util.Map;

public abstract class ValidatedParams<T> extends ReportTask<T> {

    public abstract void fillParams(Map<String, String> params);

    @Override
    public final CheckResult check() {
        boolean valid = true;

        String result;
        // find out if any required props are null or empty.
        final StringBuilder missingParamInfo = new StringBuilder();

        final String[] params = {
                "PlaySessionId",
                "VideoContentId",
        };

        // Read through this.params because the local array above shadows the field name.
        final Object[] values = {
                this.params.get("PlaySessionId"),
                this.params.get("VideoContentId"),
        };

        for (int i = 0, len = params.length; i < len; i++) {
            final String param = params[i];
            final Object value = values[i];
            String stringValue = value == null ? null : value.toString();
            boolean isNullOrEmpty = TextUtils.isEmpty(stringValue);

            // append missing param's info to missing param list
            if (isNullOrEmpty) {
                missingParamInfo.append("[").append(param).append("] 是必填项，请修改\n");
            }
            // 所有必须参数均不为空
            valid &= !isNullOrEmpty;
        }

        // 通过 StringBuilder 汇总异常信息
        if (missingParamInfo.length() > 0) {
            result = missingParamInfo.toString();
        } else {
            // An empty message means every required param was present.
            result = "";
        }

        // For example, PlaySessionId "s1" with VideoContentId "" gives valid false and one
        // missing-param line.
        return new CheckResult(valid, result);
    }
}
