package com.tencent.qqlive.module.videoreport.common;

/**
 * Stand-in for the outside videoreport tracking library's report event (no registry serves it):
 * the project names the type only, in BriviRoListener.onReport, and uses none of its members.
 */
public class ReportEvent {
}
