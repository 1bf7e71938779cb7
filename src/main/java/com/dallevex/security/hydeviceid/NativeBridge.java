/*
 * Gathers app, device and environment values by numeric type code, sends gzip-compressed data
 * inside a JSON envelope over HTTP, passes events to registered listeners, checks module switches
 * and hashes files, all as static methods beside a native library loaded in the static block. b
 * returns string values and c returns long values; both read CollectContext.context first and stop
 * early when it is null, though several branches use ContextHolder.getContext() instead. a is
 * independent of the collectors apart from ReportAppInfo.appId. The only state held here is
 * nativeModuleLoaded; battery, CPU and collected values live in the collect and util classes,
 * which some branches refresh before reading.
 */
package com.dallevex.security.hydeviceid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import collect.CollectContext;
import collect.HardwareInfo;
import collect.NetworkInfoHelper;
import collect.BatteryInfo;
import collect.ReportAppInfo;
import collect.StorageInfo;
import collect.SystemInfo;

import app.context.ContextHolder;
import app.listener.EventCallback;
import app.listener.CallbackRegistry;

import util.CollectedData;
import util.TagBuilder;

/**
 *  JNI类
 */
public class NativeBridge {


    /**
     * 将数据 gzip 压缩后以 JSON 请求发送，并从响应的 sBuffer 中取出结果
     */
    public static byte[] a(int requestType, String url, boolean root, boolean debug, byte[] data, String contentType) {

        // Outer envelope fields. iRequestId is whole seconds since the epoch, so 1700000000123 ms
        // becomes 1700000000, and two calls in the same second share an id.
        int iVersion = 4;
        long iRequestId = System.currentTimeMillis() / 1000;
        String sServantName = "";
        String sFuncName = "dfpReportAlias";

        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("iVersion", iVersion);
        requestData.put("iRequestId", iRequestId);
        requestData.put("sServantName", sServantName);
        requestData.put("sFuncName", sFuncName);

        Gson gson = new Gson();
        HashMap<String, Object> smap = new HashMap<>();

        HashMap<String, Object> tReq = new HashMap<>();
        tReq.put("appid", ReportAppInfo.appId);
        tReq.put("terminal", "android");

        // The gzip output is stored as a List<Byte> so that Gson writes it as a JSON array of
        // signed numbers. For example, the gzip magic bytes 0x1f, 0x8b appear as 31, -117.
        List<Byte> byteList = new ArrayList<>();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The stream must be closed before toByteArray, because closing writes the gzip
            // trailer; reading earlier would give truncated data.
            OutputStream os = new GZIPOutputStream(bos);
            os.write(data);
            os.close();
            byte[] bytes = bos.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                byteList.add(bytes[i]);
            }
        } catch (IOException e) {
            // A compression failure returns null before any network call. A null data argument
            // throws a NullPointerException instead, which this catch does not cover.
            return null;
        }
        tReq.put("codeData", byteList);
        smap.put("tReq", tReq);

        // sBuffer is itself a JSON string nested in the outer JSON, so the payload is encoded
        // twice and its quotes arrive escaped inside the outer object.
        requestData.put("sBuffer", gson.toJson(smap));
        // The body is built for every request type, but only the POST branch sends it; a GET uses
        // the URL alone.
        String sPostData = gson.toJson(requestData);

        byte[] result;

        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream inputStream = null;
        try {
            // Connect and read each time out after 10 seconds, and the timeouts surface as
            // exceptions caught below.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("", "1");
            // The match is exact and case-sensitive: "JSON" or a null contentType both select
            // application/octet-stream.
            if ("json".equals(contentType)) {
                conn.setRequestProperty("Content-type", "application/json");
            } else {
                conn.setRequestProperty("Content-type", "application/octet-stream");
            }

            // 1: GET，0: POST
            if (requestType == 1) {
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.connect();
            } else if (requestType == 0) {
                // A POST needs setDoOutput(true) before getOutputStream, otherwise that call
                // throws.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.connect();
                out = new DataOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                out.write(sPostData.getBytes());
                out.flush();
            } else {
                // Any requestType other than 0 or 1 ends here and, through the Throwable catch,
                // yields null.
                throw new Exception("unSupport ContentType");
            }

            // Only status 200 reads a body; every other code, including other 2xx codes, gives
            // null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                byte[] buffer = new byte[256];
                // read returns -1 at end of stream, so the loop ends there. A 0 would also stop
                // it, though a blocking read on a non-empty buffer does not return 0.
                while ((len = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                result = baos.toByteArray();
            } else {
                result = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            // Streams and the connection are released on every path; a failure while closing is
            // ignored because result is already decided.
            try {
                if (inputStream != null) inputStream.close();
                if (out != null) out.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
            }
        }

        if (result == null) {
            return null;
        }

        byte[] sBuffer = null;
        try {
            // Gson decodes into a raw HashMap, so nested objects become maps and numbers become
            // Doubles. If sBuffer is not a string, the cast throws ClassCastException, which is a
            // RuntimeException, so the method returns null.
            HashMap<String, Object> responseMap = gson.fromJson(new String(result), HashMap.class);
            if (null != responseMap && responseMap.containsKey("sBuffer")) {
                String sBufferJson = (String) responseMap.get("sBuffer");
                HashMap<String, Object> sBufferMap = gson.fromJson(sBufferJson, HashMap.class);
                // The selected inner value is re-serialized to JSON, and its bytes are what the
                // caller receives.
                if (null != sBufferMap && sBufferMap.containsKey("")) {
                    sBufferJson = gson.toJson(sBufferMap.get(""));
                    sBuffer = sBufferJson.getBytes();
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        // null when the response lacks sBuffer or the expected inner entry.
        return sBuffer;
    }

    /**
     * 获取APP，设备，环境等信息
     */
    public static String b(int type) {
        // Unlisted type codes fall to default and return null, the same value as a missing
        // context.
        String result = null;
        Context context = CollectContext.context;
        if (context == null) {
            return result;
        }
        switch (type) {
            case 1:
                result = ReportAppInfo.getConfigId();
                break;
            // APP 版本名
            case 2:
                // This branch uses ContextHolder's context rather than the one checked above. A
                // NameNotFoundException leaves the result null.
                Context appContext = ContextHolder.getContext();
                PackageManager pm = appContext.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
                    result = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                // Types 9, 13, 306 and 501 always answer an empty string, and 11 an empty JSON
                // array.
                result = "";
                break;
            case 11:
                result = "[]";
                break;
            case 12:
                result = SystemInfo.getCpuInfo(context);
                break;
            case 13:
                result = "";
                break;
            case 14:
                result = HardwareInfo.getManufacturer(context);
                break;
            case 15:
                result = HardwareInfo.getModel(context);
                break;
            case 16:
                result = HardwareInfo.getBoard(context);
                break;
            case 17:
                result = HardwareInfo.getPlatform(context);
                break;
            case 18:
                result = HardwareInfo.getHardware(context);
                break;
            case 19:
                // Only the resolution field of the screen info object is returned.
                result = HardwareInfo.getScreenInfo(context).resolution;
                break;
            case 20:
                result = "1.14.9-public";
                break;
            case 24:
                result = SystemInfo.getOsVersionType(context);
                break;
            // 屏幕尺寸（英寸）
            case 25:
                Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                d.getMetrics(dm);
                // Pixels divided by dots per inch give inches per axis, and the diagonal follows
                // by Pythagoras. For example, 1080 px at 400 dpi is 2.7 in and 1920 px at 400 dpi
                // is 4.8 in, so sqrt(7.29 + 23.04) is about 5.507. int divided by float gives
                // float division, so no truncation happens.
                double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                double screenInches = Math.sqrt(x + y);
                result = String.valueOf(screenInches);
                break;
            case 121:
                result = SystemInfo.getOsVersion(context);
                break;
            // 已安装应用的包名与版本
            case 201:
                // Builds one string of "package&&version;" entries, for example
                // "com.a&&1.0;com.b&&2.3;". Entries with no version name go through
                // TagBuilder.concat. Each step copies the whole string so far, so the cost grows
                // with the square of the package count.
                List<PackageInfo> packages1 = context.getPackageManager().getInstalledPackages(0);
                if (packages1 == null) {
                    result = "unknown";
                    break;
                }
                result = "";
                for (int i = 0; i < packages1.size(); i++) {
                    PackageInfo thispackage = packages1.get(i);
                    String packageName = thispackage.packageName;
                    String pVersionName = thispackage.versionName;
                    String appName = thispackage.applicationInfo.name;
                    String item = result + packageName + "&&";
                    result = pVersionName != null && pVersionName.length() != 0
                            ? item + pVersionName + ";" : TagBuilder.concat(item, "");
                }
                break;
            // 系统应用与三方应用列表
            case 202:
                PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> packages = packageManager.getInstalledPackages(0);
                String installSystemApp = "";
                String installTApp = "";
                String installAppLabel = "";
                // Each package lands in exactly one list, system or third-party, depending on the
                // FLAG_SYSTEM bit of its ApplicationInfo.
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo thispackage = packages.get(i);
                    String packageName = thispackage.packageName;
                    String pVersionName = thispackage.versionName;
                    ApplicationInfo app = thispackage.applicationInfo;
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        String item = installSystemApp + packageName + "&&";
                        if (pVersionName != null && pVersionName.length() != 0) {
                            installSystemApp = item + pVersionName + ";";
                        } else {
                            installSystemApp = TagBuilder.concat(item, "");
                        }
                    } else {
                        String appName = "";
                        // If the label lookup fails, appName stays empty but is still appended
                        // with ";". The label list therefore keeps one slot per third-party
                        // package, in the same order as installTApp.
                        try {
                            appName = packageManager.getApplicationLabel(app).toString();
                        } catch (Exception e) {
                        }
                        String item = installTApp + packageName + "&&";
                        installAppLabel = installAppLabel + appName + ";";
                        if (pVersionName != null && pVersionName.length() != 0) {
                            installTApp = item + pVersionName + ";";
                        } else {
                            installTApp = TagBuilder.concat(item, "");
                        }
                    }
                }
                String systemKey = "systemAppPackageName";
                String thirdAppKey = "thirdAppPackageName";
                String thirdAppLabelKey = "thirdAppLabels";
                HashMap<String, String> systemApps = new HashMap<>();
                systemApps.put(systemKey, installSystemApp);
                systemApps.put(thirdAppKey, installTApp);
                systemApps.put(thirdAppLabelKey, installAppLabel);
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                result = gson.toJson(systemApps);
                break;
            case 204:
                result = ReportAppInfo.getAppInfo(context);
                break;
            case 205:
                result = ReportAppInfo.packageName;
                break;
            case 206:
                result = ReportAppInfo.appName;
                break;
            case 300:
                result = HardwareInfo.getBuildInfo(context);
                break;
            case 304:
                result = HardwareInfo.getSoftwareDeviceId();
                break;
            // androidId
            case 305:
                // This read goes through Settings.System and can return null, which b passes on
                // unchanged.
                result = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
                break;
            case 306:
                result = "";
                break;
            case 403:
                // Each battery branch refreshes before reading, so the level, scale, status and
                // plug values are current rather than cached.
                BatteryInfo.refresh();
                result = String.valueOf(BatteryInfo.batteryState.level);
                break;
            case 404:
                BatteryInfo.refresh();
                result = String.valueOf(BatteryInfo.batteryState.scale);
                break;
            case 405:
                BatteryInfo.refresh();
                result = String.valueOf(BatteryInfo.batteryState.status);
                break;
            case 406:
                BatteryInfo.refresh();
                result = String.valueOf(BatteryInfo.batteryState.plugged);
                break;
            case 500:
                // Serializes whatever CollectedData.values holds when the call happens.
                result = new Gson().toJson(CollectedData.values);
                break;
            case 501:
                result = "";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获取数值类设备信息，未知类型返回 -2
     */
    public static long c(int type) {
        // Missing context gives -1 and an unknown type gives -2, so callers can tell the two
        // apart. Types 130, 131 and 203 always give 0.
        long result = 0;
        Context context = CollectContext.context;
        if (context == null) return -1;
        switch (type) {
            case 130:
                result = 0;
                break;
            case 131:
                result = 0;
                break;
            case 203:
                result = 0;
                break;
            case 3:
                // This returns directly instead of using break, with the same effect.
                return StorageInfo.getMemorySize(context);
            case 4:
                result = StorageInfo.getSdcardAvailableSize();
                break;
            case 5:
                result = StorageInfo.getSdcardTotalSize();
                break;
            case 6:
                result = StorageInfo.getSystemAvailableSize();
                break;
            // 联网方式：1 无网络，2 其他，3 以太网，4 WiFi，5-13 按运营商与网络代数区分
            case 7:
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    boolean isConnected = false;
                    // A network counts as connected if it is connected, or if it is both available
                    // and connecting.
                    if (activeNetInfo != null) {
                        if (activeNetInfo.isConnected()) {
                            isConnected = true;
                        } else if (activeNetInfo.isAvailable() && activeNetInfo.isConnectedOrConnecting()) {
                            isConnected = true;
                        }
                    }
                    if (!isConnected) {
                        return 1;
                    }
                } catch (Throwable t) {
                    // Any failure while asking about connectivity, such as a missing service, is
                    // treated as no network.
                    return 1;
                }
                try {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Wi-Fi requires both an enabled radio and an active network of type WiFi;
                    // Wi-Fi switched on while mobile data is active falls through.
                    if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                            && connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                        return 4;
                    }

                    if (connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return 3;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    // A mobile code is chosen only with a READY SIM. The operator string is
                    // matched against three groups of codes, and in each group the generation
                    // values 1, 2 and 3 map to three consecutive results. For example, the second
                    // group with generation 2 gives 6.
                    String operator = telephonyManager.getSimOperator();
                    int simState = telephonyManager.getSimState();
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        if (operator.equals("46000") || operator.equals("46002") || operator.equals(
                                "46007") || operator.equals("46020")) {
                            int activeNetworkType = NetworkInfoHelper.getMobileGeneration(connMgr);
                            if (activeNetworkType == 1) {
                                return 8;
                            } else if (activeNetworkType == 2) {
                                return 9;
                            } else if (activeNetworkType == 3) {
                                return 10;
                            }
                        } else if (operator.equals("46001") || operator.equals("46006")) {
                            int activeNetworkType = NetworkInfoHelper.getMobileGeneration(connMgr);
                            if (activeNetworkType == 1) {
                                return 5;
                            } else if (activeNetworkType == 2) {
                                return 6;
                            } else if (activeNetworkType == 3) {
                                return 7;
                            }
                        } else if (operator.equals("46003") || operator.equals("46005")) {
                            int activeNetworkType = NetworkInfoHelper.getMobileGeneration(connMgr);
                            if (activeNetworkType == 1) {
                                return 11;
                            } else if (activeNetworkType == 2) {
                                return 12;
                            } else if (activeNetworkType == 3) {
                                return 13;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Every unmatched case ends here: a different operator, a generation outside 1 to
                // 3, or a SIM that is not ready.
                return 2;
            case 20:
                // Only the density field of the screen info object is returned.
                result = HardwareInfo.getScreenInfo(context).densityDpi;
                break;
            case 21:
                result = StorageInfo.getSystemTotalSize();
                break;
            case 22:
                // This relies on getCpuInfo filling the static core count as a side effect. A
                // count that stays 0 after the call is returned as 0.
                if (SystemInfo.cpuCoreCount == 0) {
                    SystemInfo.getCpuInfo(context);
                }
                result = SystemInfo.cpuCoreCount;
                break;
            case 23:
                // The same lazy fill applies to the frequency field.
                if (SystemInfo.cpuFrequency == 0) {
                    SystemInfo.getCpuInfo(context);
                }
                result = SystemInfo.cpuFrequency;
                break;
            // 电池电压
            case 401:
                BatteryInfo.refresh();
                // 99999 is returned when the battery intent has no voltage extra. The platform
                // reports voltage in millivolts.
                result = BatteryInfo.batteryIntent.getIntExtra("voltage", 99999);
                break;
            // 电池温度
            case 402:
                BatteryInfo.refresh();
                // Temperature is reported in tenths of a degree Celsius, so 312 means 31.2 °C;
                // 99999 marks a missing extra.
                result = BatteryInfo.batteryIntent.getIntExtra("temperature", 99999);
                break;
            case 601:
                // The volume branches use ContextHolder's context and return the current step
                // index of each stream. Its range depends on the stream and the device.
                AudioManager audio = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                break;
            case 602:
                AudioManager audio1 = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio1.getStreamVolume(AudioManager.STREAM_SYSTEM);
                break;
            case 603:
                AudioManager audio2 = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio2.getStreamVolume(AudioManager.STREAM_RING);
                break;
            case 604:
                AudioManager audio3 = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio3.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
            case 605:
                AudioManager audio4 = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio4.getStreamVolume(AudioManager.STREAM_ALARM);
                break;
            case 606:
                AudioManager audio5 = (AudioManager) ContextHolder.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                result = audio5.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                break;
            default:
                // -2 marks an unrecognized type code.
                result = -2L;
                break;
        }
        return result;
    }

    /**
     * Calls every registered listener in registry order on the caller's thread. An exception
     * thrown by one listener skips the rest and propagates to the caller.
     */
    public static void d(String event) {
        for (EventCallback lis : CallbackRegistry.getInstance().listeners) {
            lis.onEvent(event);
        }
    }


    /**
     * Delegates directly to ContextHolder with the same module code.
     */
    public static boolean f(int module) {
        return ContextHolder.isEnabled(module);
    }

    /**
     * Reads the file in 1 KB chunks into the digest, then writes the digest as unsigned hex.
     * BigInteger drops leading zeros, so a digest starting with byte 0x0a produces "a..." rather
     * than "0a...". Any exception, including a missing file, returns an empty string.
     */
    public static String g(String path) {
        try {
            int running = 0;
            byte[] data = new byte[1024];
            String DIGEST = "";
            MessageDigest messageDigest = MessageDigest.getInstance(DIGEST);
            FileInputStream is = new FileInputStream(path);
            while ((running = is.read(data)) != -1) {
                messageDigest.update(data, 0, running);
            }
            is.close();

            BigInteger bi = new BigInteger(1, messageDigest.digest());
            String sign = bi.toString(16);
            return sign;
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Set once by the static block when the class is initialized. Callers should check it before
     * using the native methods.
     */
    public static boolean nativeModuleLoaded = false;

    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Without
        // that catch, a missing library would make class initialization fail and every static
        // method here unusable.
        try {
            System.loadLibrary("hydeviceid");
            nativeModuleLoaded = true;
        } catch (Exception e) {
            nativeModuleLoaded = false;
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            nativeModuleLoaded = false;
        }
    }

    /**
     * Calling any native method while nativeModuleLoaded is false throws UnsatisfiedLinkError.
     */
    public static native void init();

    public static native String getCDIDNative();

    public static native String getSDIDNative();


}
