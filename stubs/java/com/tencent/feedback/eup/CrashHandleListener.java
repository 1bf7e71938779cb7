package com.tencent.feedback.eup;

/**
 * Stand-in for the crash hook interface of an outside crash-report library (not part of this
 * project): only the members that app.purchase.retry.CrashHandleListenerImpl overrides.
 */
public interface CrashHandleListener {
  boolean onCrashSaving(boolean isNativeCrash, String crashType, String exceptionName, String exceptionMsg,
      String exceptionStack, int siCode, long crashTime, String userId, String deviceId, String crashUuid,
      String processName);

  String getCrashExtraMessage(boolean isNativeCrash, String crashType, String crashAddress, String crashStack,
      int siCode, long crashTime);

  byte[] getCrashExtraData(boolean isNativeCrash, String crashType, String crashAddress, String crashStack,
      int siCode, long crashTime);

  void onCrashHandleStart(boolean isNativeCrash);

  boolean onCrashHandleEnd(boolean isNativeCrash);
}
