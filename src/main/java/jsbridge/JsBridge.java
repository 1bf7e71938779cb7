/*
 * Routes JSON calls from a web page to reflected methods of a registered api object and returns a
 * JSON reply string. The constructor builds a method table for the api, keyed by method name plus
 * one suffix per parameter type. It also fills the script's ${injectedName} and ${allFuncName}
 * placeholders. handleCall first tries to rebind an Activity found through the context, then
 * parses the call. invokeMethod rebuilds the same suffixed key from the call's types array to pick
 * a method from targetMethods. Void methods run later on the main thread, and other outcomes are
 * wrapped by buildResponse in the {"code": n, "result": ...} shape.
 */
package jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.assets.AssetReader;

import com.google.gson.Gson;
import com.tencent.qqlive.module.jsapi.api.JsCallback;
import com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.jsreport.ErrorReporter;
import app.jsreport.ReportContext;
import util.LogMessageBuilder;
import util.TagBuilder;

/**
 * Js调用Native的桥接
 */
public final class JsBridge {
    /**
     * Read by the constructor for the script asset and searched by handleCall for an Activity
     * whenever jsApi.O8〇oO8〇88() returns false.
     */
    public Context  context;
    /**
     * Native对外提供的注入对象
     */
    public O8u3007oO8u300788_2   jsApi;
    /**
     * 注入到webview中执行的js代码
     */
    public String injectedJs;
    /**
     * Substituted for ${injectedName} in the script and put at the start of each reply log line;
     * injectScript refuses an empty value.
     */
    public String injectedName;
    /**
     * Created lazily by buildResponse on the first reply whose result is not null, a string, a
     * number, a boolean or a JSONObject.
     */
    public Gson   gson;
    // key: JsApi类名
    // value: Pair<方法表, 方法名串>
    public static HashMap<String, Pair<HashMap<String, Method>, String>> methodCache
            = new HashMap<>();
    /**
     * Bound to the main looper, so void api methods posted here run on the UI thread after
     * handleCall has already returned.
     */
    public Handler  mainHandler   = new Handler(Looper.getMainLooper());
    /**
     * Keeps the raw asset text after the first read, so later injectScript calls on this instance
     * skip the read; placeholders stay intact because replace returns a new string.
     */
    public String   qqliveScript;

    /**
     * key: jsApi对象, value: methodStrKey -> method, methodStrKey:
     * (methodName + "_S" / "_N" / "_B" (搭配参数1), ...) Method: methodName()
     */
    public final LinkedHashMap<O8u3007oO8u300788_2, HashMap<String, Method>> targetMethods = new LinkedHashMap<>();

    /**
     * @param injectedName Js中注入的对象 例如js中调用 injectedName.xxx()方法时, Native的对象为 {@code api}
     * @param api          Native中注入的对象, 被js调用的方法都包含在其中
     */
    public JsBridge(Context context, String injectedName, O8u3007oO8u300788_2 api) {
        // These fields must be set before injectScript runs, since it checks injectedName and uses
        // it in the replacements.
        this.jsApi = api;
        this.context = context;
        this.injectedName = injectedName;
        injectScript(context, api);
    }

    /**
     * 构造注入到webview中的js代码
     */
    public void injectScript(Context context, O8u3007oO8u300788_2 api) {
        // Every failure here, including the empty-name check, is only logged, and injectedJs then
        // keeps its previous value.
        try {
            String script;
            StringBuilder allFuncName;
            if (TextUtils.isEmpty(injectedName)) {
                throw new Exception("injected name can not be null");
            }
            // Besides returning the name list for ${allFuncName}, this registers the api's method
            // map in targetMethods, which invokeMethod later searches.
            allFuncName = buildMethodTable(api, api.getClass().getName());
            if (!TextUtils.isEmpty(qqliveScript)) {
                script = qqliveScript;
            } else {
                script = AssetReader.readAsset(context, "jsapi/qqlivejs.js");
                qqliveScript = script;
            }
            if (!TextUtils.isEmpty(script)) {
                script = script.replace("${injectedName}", injectedName)
                               .replace("${allFuncName}", allFuncName.toString());
            }
            // When AssetReader.isAvailable() returns false, calls to QQLiveJavaInterface.invoke in
            // the script are rewritten as prompt calls.
            if (!AssetReader.isAvailable()) {
                script = script.replace("QQLiveJavaInterface.invoke", "prompt");
            }
            this.injectedJs = script;
        } catch (Exception e) {
            logMessage(LogMessageBuilder.start("init js error:").append(e.getMessage()).toString());
        }
    }

    /**
     * Logging exceptions are swallowed so that a failed log line cannot abort a bridge call.
     */
    public void logMessage(String msg) {
        try {
            Log.i("JSAPI-CALL", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造js方法表, 形如: {@code a.xxx=Android.yyy=Unicom.zzz=...a.extraMethodStub=}
     */
    public StringBuilder buildMethodTable(O8u3007oO8u300788_2 activityJsApi, String className) {
        // all method name
        HashMap<String, Method> jsMethods = new HashMap<>();
        // In the scanning branch each annotated public method adds one entry such as a.toast= or
        // Android.share=, and the list ends with a.extraMethodStub=.
        StringBuilder allFuncName = new StringBuilder(10240);
        Pair cachePair;
        // 如果已经有存在的方法, 加载过的, 直接从缓存中取结果返回.
        if (methodCache.containsKey(className)) {
            cachePair = methodCache.get(className);
            jsMethods = (HashMap<String, Method>) cachePair.first;
            allFuncName = (StringBuilder) cachePair.second;
        } else {
            // getMethods also returns inherited public methods, so annotated methods declared in
            // superclasses are registered too.
            for (Method item : activityJsApi.getClass().getMethods()) {
                final int modifiers = item.getModifiers();
                // 过滤非public方法
                if ((modifiers & Modifier.PUBLIC) == 0) {
                    continue;
                }
                // Key example: toast(String, int) gives toast_S_N and share(JSONObject,
                // JsCallback) gives share_O_F. int, long, float and double all give _N, so
                // toast(String, double) also gives toast_S_N, and a later put for the same key
                // replaces the earlier method.
                StringBuilder keyBuilder = new StringBuilder(item.getName());
                for (Class type : item.getParameterTypes()) {
                    if (type == String.class) {
                        keyBuilder.append("_S");
                    } else if (type == int.class || type == long.class) {
                        keyBuilder.append("_N");
                    } else if (type == float.class || type == double.class) {
                        keyBuilder.append("_N");
                    } else if (type == boolean.class) {
                        keyBuilder.append("_B");
                    } else if (type == JSONObject.class) {
                        keyBuilder.append("_O");
                    } else if(type == JsCallback.class){
                        keyBuilder.append("_F");
                    }else {
                        keyBuilder.append("_P");
                    }
                }
                // json key
                String jsUnique = keyBuilder.toString();
                if (jsUnique == null) {
                    continue;
                }
                // Only methods with one of the three annotations are registered. The annotation
                // picks the JS prefix a., Android. or Unicom., while the map key has the same form
                // for all three.
                if (null != item.getAnnotation(JsMethod.class)) {
                    // add method cache
                    jsMethods.put(jsUnique, item);
                    // add function name cache
                    allFuncName.append("a.")
                               .append(item.getName())
                               .append("=");
                } else if (null != item.getAnnotation(AndroidMethod.class)) {
                    // add method cache
                    jsMethods.put(jsUnique, item);
                    // add function name cache
                    allFuncName.append("Android.")
                               .append(item.getName())
                               .append("=");
                } else if (null != item.getAnnotation(UnicomMethod.class)) {
                    // add method cache
                    jsMethods.put(jsUnique, item);
                    // add function name cache
                    allFuncName.append("Unicom.")
                               .append(item.getName())
                               .append("=");
                }
            }
            // a.a= a.b= a.aaa= a.bbb=...=a.extraMethodStub=
            // This branch always ends the table with the stub, so an API with no annotated methods
            // still yields a.extraMethodStub=.
            allFuncName.append("a.extraMethodStub=");
        }
        // 页面可能会存在多个JsApi, 每个JsApi中又存在很多可以被调用的方法, 所以使用targetMethods映射所有的JsApi
        // 方法应该由那个JsApi响应并且执行
        targetMethods.put(activityJsApi, jsMethods);
        return allFuncName;
    }

    /**
     * Js call Native
     * @param call json string
     *      <p>
     *      {@code
     *      1. a={"method":"toast","types":["string","number"(,...)],"args":["Toast","1"(,...)]}
     *      }
     *      <p>
     *      {@code
     *      2. a={"method":"toast2","types":["string"(,...)],"args":["Toast2"(,...)]}
     *      }
     */
    public String handleCall(String call) {
        // Each raw call is logged before any check, including calls that are later rejected.
        logMessage(call);
        String result = "";
        // When jsApi.O8〇oO8〇88() returns false, control is routed into the catch block. There, an
        // Activity found through context is stored in api.O8〇oO8〇88.
        if (jsApi != null && !jsApi.O8〇oO8〇88()) {
            try {
                // 总是抛出, 由catch重新绑定Activity
                throw new NullPointerException();
            } catch (Exception e) {
                // findActivity gives null for a context that wraps no Activity; the check below
                // then answers the page.
                Log.i("JSAPI-CALL", LogMessageBuilder.start("rebindActivity").append(findActivity(context)).toString());
                O8u3007oO8u300788_2 api = jsApi;
                Activity activity = findActivity(context);
                if (activity != null) {
                    // The Activity is held weakly, so this bridge does not keep a destroyed
                    // Activity alive.
                    api.O8〇oO8〇88 = new WeakReference<>(activity);
                    // While 〇Ooo is true, the bind copies the activity's string into
                    // ReportContext.firstBindActivity and api.〇O8 and then clears the flag. Later
                    // binds on this api skip this block.
                    if (api.〇Ooo) {
                        ReportContext.firstBindActivity = activity.toString();
                        api.〇O8 = activity.toString();
                        Log.d("BaseJsApi",
                                LogMessageBuilder.start("first_bind_activity").append(activity.toString())
                                        .toString());
                        api.〇Ooo = false;
                    }
                }
            }
        }
        // The same check is repeated after the rebind attempt. If it still fails, any call not
        // containing onDestoryWebView gets code 500 without being parsed.
        if (jsApi != null && !jsApi.O8〇oO8〇88() && !call.contains("onDestoryWebView")) {
            Log.i("JSAPI-CALL", "isAttachedActivityAlive false");
            ErrorReporter.logError("JsCallJava_call",
                                  "method execute error: activity not longer exist",
                                  call);
            result = buildResponse(call, 500,
                                   "method execute error: activity not longer exist");
        } else if (!TextUtils.isEmpty(call)) {
            try {
                JSONObject json = new JSONObject(call);
                // from字段用于区别调用来源
                final String from = json.optString("from");
                result = invokeMethod(call, json, from);
            } catch (Exception e) {
                Log.e("JSAPI-CALL", Log.getStackTraceString(e));
                // Method.invoke wraps exceptions thrown by the api method in
                // InvocationTargetException, so the cause's message is the one reported to the
                // page.
                if (null != e.getCause()) {
                    ErrorReporter.logError("JsCallJava_call", LogMessageBuilder.start("method execute error:")
                            .append(e.getCause().getMessage())
                            .toString(), call);
                    result = buildResponse(call, 500,
                                           "method execute error:" + e.getCause()
                                                                      .getMessage());
                } else {
                    ErrorReporter.logError("JsCallJava_call", LogMessageBuilder.start("method execute error:")
                            .append(e.toString())
                            .toString(), call);
                    result = buildResponse(call, 500,
                                           "method execute error:" + e.getMessage());
                }
            }
        } else {
            // Reached when the call string is empty, answering with code 500 and call data empty.
            result = buildResponse(call, 500, "call data empty");
        }
        return result;
    }

    /**
     * 从Context中查找Activity
     */
    public Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers recursively until an Activity is found; null and any
        // other Context give null.
        if (context == null) {
            return null;
        }
        Activity result = null;
        if (context instanceof Activity) {
            result = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            result = findActivity(contextWrapper.getBaseContext());
        } else {
            return null;
        }
        return result;
    }

    /**
     * Only calls whose from field is qqlive are dispatched; others get code 100. A missing method,
     * types or args field throws JSONException, which handleCall turns into a 500 reply.
     */
    public String invokeMethod(String call, JSONObject json, String from)
            throws JSONException, IllegalAccessException, InvocationTargetException {
        String result;
        if ("qqlive".equals(from)) {
            String methodStr = json.getString("method");
            JSONArray types = json.getJSONArray("types");
            JSONArray args = json.getJSONArray("args");
            json.optInt("pageSize");
            final int typeCount = types.length();
            // params has one slot per entry in types. Number and function slots stay null in this
            // loop; number slots are filled after the target method is known.
            Object[] params = new Object[typeCount];
            // Packs the positions of number arguments as decimal digits, starting at -1 for none.
            // Example: types ["number","string","number"] gives 0 after index 0, then 0*10+2 = 2
            // after index 2.
            int floatParamIndexs = -1;
            for (int i = 0; i < typeCount; i++) {
                final String typeStr = types.optString(i);
                if ("string".equals(typeStr)) {
                    methodStr = TagBuilder.concat(methodStr, "_S");
                    // A JSON null argument is passed as Java null; any other value is converted
                    // with getString.
                    params[i] = args.isNull(i) ? null : args.getString(i);
                } else if ("number".equals(typeStr)) {
                    methodStr = TagBuilder.concat(methodStr, "_N");
                    // 类型不确定, 记录参数下标, 在找到targetMethod后由method的参数类型去处理.
                    if (floatParamIndexs <= -1) {
                        floatParamIndexs = 0;
                    }
                    floatParamIndexs = floatParamIndexs * 10 + i;
                } else if ("boolean".equals(typeStr)) {
                    methodStr = TagBuilder.concat(methodStr, "_B");
                    params[i] = args.getBoolean(i);
                }
                else if ("object".equals(typeStr)){  // object
                    methodStr = TagBuilder.concat(methodStr, "_O");
                    params[i] = args.isNull(i)?null:args.getJSONObject(i);
                } 
                else if("function".equals(typeStr))
                {
                    methodStr = TagBuilder.concat(methodStr, "_F");
                }
                else { // 其他类型
                    // An unknown type name still adds _P, which matches a parameter of any type
                    // that buildMethodTable does not list; its argument stays null.
                    methodStr = TagBuilder.concat(methodStr, "_P");
                }
            }
            // The key now has the buildMethodTable form; for example, toast with types
            // ["string","number"] becomes toast_S_N.
            Pair<O8u3007oO8u300788_2, Method> currPairObject = new Pair<>(null, null);
            HashMap<String, Method> map;
            // targetMethods is searched in insertion order, so when two registered apis share a
            // key, the one registered first handles the call.
            for (Map.Entry<O8u3007oO8u300788_2, HashMap<String, Method>> entry : targetMethods.entrySet()) {
                // key--> jsApi, value--><method-str, method>
                map = entry.getValue();
                if (map != null && map.get(methodStr) != null) {
                    currPairObject = new Pair<O8u3007oO8u300788_2, Method>(entry.getKey(), map.get(methodStr));
                    break;
                }
            }
            final O8u3007oO8u300788_2 currApi = currPairObject.first;
            final Method currMethod = currPairObject.second;
            // No match, including a known name called with other argument types, is answered with
            // code 500 naming the built key.
            if (currMethod == null) {
                String message = "not found method(" + methodStr + ") with valid parameters";
                ErrorReporter.logError("JsCallJava_call", message, call);
                result = buildResponse(call, 500, message);
            } else {
                //方法先经过反射,得到对应参数类型,再进行处理.
                if(floatParamIndexs>-1){
                    Class[] methodParamClas = currMethod.getParameterTypes();
                    // Digits are consumed from the lowest one. In the example, value 2 fills index
                    // 2, then value 0 fills index 0, and 0 ends the loop at -1. Each number is
                    // read according to the declared parameter type at that index.
                    while(floatParamIndexs>-1){
                        int prevParamIndex = floatParamIndexs/10;
                        int index = floatParamIndexs-(prevParamIndex*10);
                        Class paramClazz = methodParamClas[index];
                        if (paramClazz == int.class) {
                            params[index] = args.getInt(index);
                        }else if(paramClazz == long.class){
                            // Parsed from the argument's string form, so both a JSON number and a
                            // quoted digit string are accepted.
                            params[index] = Long.parseLong(args.getString(index));
                        }
                        else if(paramClazz == float.class){
                            params[index] = (float) args.getDouble(index);
                        }
                        else if(paramClazz == double.class || paramClazz == short.class){
                            params[index] = args.getDouble(index);
                        }
                        floatParamIndexs = floatParamIndexs==0?-1:prevParamIndex;
                    }
                }
                // jsapi 返回void时, 在主线程异步调用.
                if (currMethod.getReturnType() == void.class) {
                    mainHandler.post(new MethodInvokeTask(currMethod, currApi, params));
                    result = String.format("{\"code\": %d, \"result\": %s}", 200, "null");
                    logMessage(injectedName + " call json: " + call + " result:" + result);
                    return result;
                }
                // Non-void methods run on the calling thread, and their return value is formatted
                // by buildResponse.
                result = buildResponse(call, 200, currMethod.invoke(currApi, params));
            }
        } else {
            ErrorReporter.logError("JsCallJava_call", "not from TencentVideo JsBridge", call);
            result = buildResponse(call, 100, "not from TencentVideo JsBridge");
        }
        return result;
    }

    /**
     * Produces {"code": code, "result": value} with the value rendered as JSON text; the json
     * argument is used only for logging. Example: code 200 and Integer 3 give {"code": 200,
     * "result": 3}.
     */
    public String buildResponse(String json, int code, Object ret) {
        String strRet;
        if (ret == null) {
            strRet = "null";
        } else if (ret instanceof String) {
            // Quoted and escaped as a JSON string, so ab"c becomes "ab\"c".
            strRet = JSONObject.quote((String) ret); // 字符串加"" ","数字不需要
        } else if (ret instanceof Integer || ret instanceof Long || ret instanceof Boolean
                || ret instanceof Float || ret instanceof Double
                || ret instanceof JSONObject) {
            // These types already print as JSON literals or objects through String.valueOf, so
            // they are inserted unquoted.
            strRet = String.valueOf(ret);
        } else {// try to convert all to JSON string
            if (gson == null) {
                gson = new Gson();
            }
            // Any other type, such as a map, list or plain object, is serialized with Gson.
            strRet = gson.toJson(ret);
        }
        final String jsonResult = String.format("{\"code\": %d, \"result\": %s}", code, strRet);
        logMessage(injectedName + " call json: " + json + " result:" + jsonResult);
        return jsonResult;
}

}
