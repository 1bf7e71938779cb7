/*
 * Runnable that invokes a captured method on a target api with fixed arguments; JsBridge posts it
 * to the main thread for void api methods. Failures are logged and reported rather than thrown,
 * since the page already has its reply.
 */
package jsbridge;

import android.util.Log;

import com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2;

import java.lang.reflect.Method;

import app.jsreport.ErrorReporter;

public final class MethodInvokeTask implements Runnable {
    public final Method method;
    public final O8u3007oO8u300788_2 target;
    public final Object[] args;

    public MethodInvokeTask(Method method, O8u3007oO8u300788_2 target, Object[] args) {
        this.method = method;
        this.target = target;
        this.args = args;
    }

    @Override
    public final void run() {
        try {
            // Exceptions thrown by the method itself arrive wrapped in InvocationTargetException
            // and are caught here.
            method.invoke(target, args);
        } catch (Exception e) {
            Log.e("JSAPI-CALL", Log.getStackTraceString(e));
            ErrorReporter.logError("JsCallJava_call",
                    "currMethod invoke error ",
                    target.toString() + args.toString());
        }
    }
}
