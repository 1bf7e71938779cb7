/*
 * WebChromeClient that routes JavaScript prompt() calls to a JsBridge and injects the bridge
 * script while pages load. The bridge is created only when context, api, tag and the shared
 * AssetReader instance are all present. Without a bridge, every prompt confirms an empty string
 * and nothing is injected. onProgressChanged keeps ReportContext.url current and uses jsInjected
 * and lastUrl to inject once per page. onJsPrompt returns each bridge response to the page, passes
 * non-100 codes to reportResult, and reportResult sends any code other than 200 or 204 to
 * ErrorReporter.
 */
package app.webview;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogMessageBuilder;

import app.assets.AssetReader;
import jsbridge.JsApiMarker;
import jsbridge.JsBridge;
import jsbridge.SaveImageScript;

import app.jsreport.ErrorReporter;
import app.jsreport.ReportContext;
import app.jsreport.ReportRecord;
import app.jsreport.ReportTracker;

public class JsBridgeChromeClient extends WebChromeClient {
    /**
     * Cleared at progress 25 or below, on a URL change, and after progress 100, so the next
     * qualifying progress callback injects again.
     */
    public boolean jsInjected;
    public JsBridge bridge;
    /**
     * URL of the page last seen above progress 25; compared with view.getUrl() to detect
     * navigation.
     */
    public String lastUrl;
    /**
     * Gates only the AssetReader.isAvailable call in onProgressChanged; whether injection happens
     * depends on bridge.
     */
    public boolean injectEnabled = true;
    public Context context;
    public String tag;
    public com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2 api;
    /**
     * Copied from AssetReader.readerInstance; if it is null, injectBridge leaves bridge null.
     */
    public JsApiMarker reportConfig;

    public JsBridgeChromeClient(Context context, com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2 api) {
        this.context = context;
        this.tag = "ApJsBridge";
        this.api = api;
        this.reportConfig = AssetReader.readerInstance;
        // Must run after the fields above are set, because injectBridge checks all of them.
        injectBridge();
    }

    public JsBridgeChromeClient(Context context, String tag,
                                com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2 api) {
        this(context, api);
    }

    public final void injectBridge() {
        // Any missing prerequisite leaves bridge null, which turns off prompt handling and script
        // injection.
        if (this.context == null || api == null ||
                TextUtils.isEmpty(tag) || this.reportConfig == null) {
            return;
        }
        this.bridge = new JsBridge(this.context, this.tag, this.api);
        SaveImageScript.getSaveImageScript(this.context);
    }

    @Override
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        // The same methodName + message string is the key reportResult later passes to
        // ReportTracker.getRecord.
        String methodName = "JsPrompt Report";
        ReportTracker.log(methodName + message);
        try {
            if (bridge != null) {
                String response = bridge.handleCall(message);
                JSONObject jsonObject = new JSONObject(response);
                // Any code other than 100 returns the bridge response to the page. For code 100,
                // execution falls through to the empty confirm below.
                if (jsonObject.optInt("code") != 100) {
                    result.confirm(response);
                    reportResult(message, response, jsonObject, methodName);
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.confirm("");
            ErrorReporter.logError(methodName, "onJsPrompt result fail :" + e.toString(), message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.logError(methodName, "onJsPrompt result fail :" + e.toString(), message);
        }
        // Every path confirms the result and returns true, so the WebView never shows its default
        // prompt dialog.
        result.confirm("");
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Updated on every callback, even when there is no bridge.
        ReportContext.url = view.getUrl();
        if (this.injectEnabled) {
            AssetReader.isAvailable();
        }
        if (this.bridge != null) {
            // Progress up to 25 is treated as an early load: the flag is reset and nothing is
            // injected yet.
            if (progress <= 25) {
                this.jsInjected = false;
            } else {
                // A different URL means a new page, so the flag is reset and the URL is recorded
                // even if the previous page was already injected.
                if (this.lastUrl == null || !this.lastUrl.equals(view.getUrl())) {
                    this.jsInjected = false;
                    this.lastUrl = view.getUrl();
                    ReportContext.url = this.lastUrl;
                }
                // Example: progress 40 on a new URL injects both scripts. Progress 70 on the same
                // URL skips injection. Progress 100 injects only if that has not happened yet,
                // then resets the flag.
                if (!this.jsInjected) {
                    view.evaluateJavascript(this.bridge.injectedJs, null);
                    view.evaluateJavascript(SaveImageScript.getSaveImageScript(view.getContext()), null);
                    this.jsInjected = true;
                    Log.d("InjectedChromeClient", " inject js interface completely on progress " + progress);
                    // Device text from the OS release, model, brand and default language; model
                    // and brand are concatenated with no separator.
                    String mobileInformation = "SystemVersion:" + Build.VERSION.RELEASE + "  MobileModel:" + Build.MODEL + Build.BRAND + "  language:" + Locale.getDefault().getLanguage();
                    HashMap<String, Object> map = new HashMap();
                    map.put("jsapi_errorCode", 0L);
                    map.put("jsapi_moment", "Js Injecting Report");
                    map.put("jsapi_result", "js inject success");
                    map.put("jsapi_injectProgress", progress);
                    map.put("jsapi_errorMsg", null);
                    map.put("jsapi_inputJsonMsg", null);
                    map.put("jsapi_costTime", 0L);
                    map.put("jsapi_mobile_information", mobileInformation);
                    map.put("jsapi_userId", null);
                    map.put("jsapi_method", null);
                    map.put("jsapi_url", ReportContext.url);
                    map.put("jsapi_firstBindActivity", ReportContext.firstBindActivity);
                    map.put("jsapi_topActivity", ReportContext.topActivity);
                }
                // Resetting here lets the next callback above 25 inject again, even when the URL
                // is unchanged.
                if (progress == 100) {
                    this.jsInjected = false;
                }
            }
        }
        // The base class handler runs on every call, after any injection.
        super.onProgressChanged(view, progress);
    }

    public final void reportResult(String msg, String result, JSONObject jsonObject, String moment) {
        long cost = 0L;
        String method = null;
        String userId = null;
        int injectProgress = 0;
        // Only codes 200 and 204 count as success. For example, code 500 goes straight to
        // ErrorReporter with the moment, result and message.
        if (jsonObject.optInt("code") == 200 || jsonObject.optInt("code") == 204) {
            // Looked up by moment + msg; if no record exists, cost stays 0.
            ReportRecord record = ReportTracker.getRecord(moment + msg);
            if (record != null) {
                cost = record.costTime;
            }
            String mobileInformation = LogMessageBuilder.newBuilder("SystemVersion:").append(Build.VERSION.RELEASE).append("  MobileModel:")
                    .append(Build.MODEL).append(Build.BRAND).append("  language:")
                    .append(Locale.getDefault().getLanguage()).toString();
            try {
                // If the message is not JSON or has no method field, method stays null and the
                // exception is only printed.
                method = new JSONObject(msg).getString("method");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, Object> map = new HashMap();
            map.put("jsapi_errorCode", 0L);
            map.put("jsapi_moment", moment);
            map.put("jsapi_result", result);
            map.put("jsapi_injectProgress", injectProgress);
            map.put("jsapi_errorMsg", null);
            map.put("jsapi_inputJsonMsg", msg);
            map.put("jsapi_costTime", cost);
            map.put("jsapi_mobile_information", mobileInformation);
            map.put("jsapi_userId", userId);
            map.put("jsapi_method", method);
            map.put("jsapi_url", ReportContext.url);
            map.put("jsapi_firstBindActivity", ReportContext.firstBindActivity);
            map.put("jsapi_topActivity", ReportContext.topActivity);
            return;
        }
        ErrorReporter.logError(moment, result, msg);
    }
}
