package com.renrinex.android.asdk.core.report.datong;

import com.tencent.qqlive.module.videoreport.common.ReportEvent;
import com.renrinex.android.asdk.base.ASDKPublic;

/**
 * 数据上报监听器
 */
public interface BriviRoListener extends ASDKPublic {

  /** 上报 */
  void onReport(ReportEvent event);
}
