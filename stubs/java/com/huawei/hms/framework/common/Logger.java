/*
 * Passes each error line straight to Android's log.
 */
package com.huawei.hms.framework.common;

import android.util.Log;

/**
 * Stand-in for the logger of Huawei's mobile services framework (an outside SDK): writes to logcat.
 */
public class Logger {
  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
