package com.tencent.feedback.upload;

/**
 * Stand-in for the upload hook interface of an outside crash-report library (not part of this
 * project): only the members that app.purchase.retry.UploadHandleListenerImpl overrides.
 */
public interface UploadHandleListener {
  void onUploadStart(int requestKey);

  void onUploadEnd(int requestKey, int resultCode, long sendLength, long totalLength, boolean isSuccess,
      String errorMsg, String extraInfo, long costTime);
}
