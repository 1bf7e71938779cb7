/*
 * Receives every dispatched log entry as level, tag and text.
 */
package com.renrinex.android.asdk.core.log;

import com.renrinex.android.asdk.base.ASDKPublic;

/**
 * 日志回调接口
 */
public interface LoggedCallBack extends ASDKPublic {
  void onCallBack(int level, String name, String text);
}
