package com.tencent.qmsp.sdk.u;

import android.content.Context;

/**
 * Stand-in for an outside device-id SDK (the OAID that a phone maker's identifier service gives).
 * There is no such service here, so the id is unavailable: an empty string.
 */
public class U {
  public static String getOAIDSync(Context context) {
    return "";
  }
}
