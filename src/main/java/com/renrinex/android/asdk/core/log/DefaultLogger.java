/*
 * Implements Logger2 by turning every info, warn, error and debug call into a level, a tag and a
 * text and handing them to LoggerFactory.dispatch, so nothing is emitted until a callback has been
 * set there. The tag is the name field, built once in the constructor. Calls with format arguments
 * go through MessageFormatter and LoggerFactory.convertTupleToStr, and calls with a Throwable
 * attach its trace text. Debug output is suppressed entirely because isDebugEnabled returns a
 * constant false, while info, warn and error always pass.
 */
package com.renrinex.android.asdk.core.log;

import Logs.Logger2;
import Logs.MessageFormatter;

import android.util.Log;

import com.renrinex.android.asdk.base.ASDKPublic;

import util.TagBuilder;

public class DefaultLogger implements Logger2, ASDKPublic {

  public final String name;

  public DefaultLogger(String name) {
    // Computed once, and every dispatch from this logger uses it as the tag.
    this.name = TagBuilder.build("", name);
  }

  /**
   * Sends two entries per call. The first uses msg as its tag with a fixed marker as its text. The
   * second goes under this logger's name, with msg and the trace text joined by a comma. A null t
   * yields an empty trace, so that text then ends with the comma.
   */
  public final void log(int level, String msg, Throwable t) {
    String str = LoggerFactory.convertThrowableToString(t);
    LoggerFactory.dispatch(level, msg, "---crash---");
    LoggerFactory.dispatch(level, name, msg + "," + str);
  }

  public final void log(int level, String format, Object arg1) {
    String str = LoggerFactory.convertTupleToStr(MessageFormatter.format(format, new Object[]{arg1}));
    LoggerFactory.dispatch(level, name, str);
  }

  public final void log(int level, String format, Object arg1, Object arg2) {
    String str = LoggerFactory.convertTupleToStr(MessageFormatter.format(format, new Object[]{arg1, arg2}));
    LoggerFactory.dispatch(level, name, str);
  }

  /**
   * An Object[] passed on from the varargs overloads below resolves here, not to the
   * single-argument overload, because Object[] is the more specific parameter type. The array's
   * elements are therefore formatted one by one.
   */
  public final void log(int level, String format, Object... argArray) {
    String str = LoggerFactory.convertTupleToStr(MessageFormatter.format(format, argArray));
    LoggerFactory.dispatch(level, name, str);
  }

  public boolean isDebugEnabled() {
    // debug全部关闭
    return false;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public boolean isWarnEnabled() {
    return true;
  }

  public boolean isErrorEnabled() {
    return true;
  }

  /**
   * Every debug overload is gated by isDebugEnabled, so none of them ever dispatches anything.
   */
  @Override
  public void debug(String msg) {
    if (isDebugEnabled()) {
      LoggerFactory.dispatch(Log.DEBUG, name, msg);
    }
  }

  @Override
  public void debug(String msg, Object arg1) {
    if (isDebugEnabled()) {
      log(Log.DEBUG, msg, arg1);
    }
  }

  @Override
  public void debug(String msg, Object arg1, Object arg2) {
    if (isDebugEnabled()) {
      log(Log.DEBUG, msg, arg1, arg2);
    }
  }

  @Override
  public void debug(String msg, Object... arguments) {
    if (isDebugEnabled()) {
      log(Log.DEBUG, msg, arguments);
    }
  }

  @Override
  public void debug(String msg, Throwable t) {
    if (isDebugEnabled()) {
      log(Log.DEBUG, msg, t);
    }
  }

  @Override
  public void error(String msg) {
    LoggerFactory.dispatch(Log.ERROR, name, msg);
  }

  public void error(String msg, Object arg1) {
    log(Log.ERROR, msg, arg1);
  }

  public void error(String msg, Object arg1, Object arg2) {
    log(Log.ERROR, msg, arg1, arg2);
  }

  public void error(String msg, Object... arguments) {
    log(Log.ERROR, msg, arguments);
  }

  @Override
  public void error(String msg, Throwable t) {
    // Unlike info and warn with a Throwable, this sends a single entry with the platform's full
    // stack trace after a newline, not the 20-frame form from LoggerFactory.
    String errorMsg = msg + "\n" + Log.getStackTraceString(t);
    LoggerFactory.dispatch(Log.ERROR, name, errorMsg);
  }

  public String getName() {
    return name;
  }

  @Override
  public void info(String msg) {
    LoggerFactory.dispatch(Log.INFO, name, msg);
  }

  @Override
  public void info(String format, Object arg) {
    log(Log.INFO, format, arg);
  }

  @Override
  public void info(String format, Object arg, Object arg1) {
    log(Log.INFO, format, arg, arg1);
  }

  public void info(String msg, Object... argArray) {
    log(Log.INFO, msg, argArray);
  }

  @Override
  public void info(String msg, Throwable t) {
    log(Log.INFO, msg, t);
  }

  @Override
  public void warn(String msg) {
    LoggerFactory.dispatch(Log.WARN, name, msg);
  }

  @Override
  public void warn(String msg, Object arg1) {
    log(Log.WARN, msg, arg1);
  }

  @Override
  public void warn(String msg, Object arg1, Object arg2) {
    log(Log.WARN, msg, arg1, arg2);
  }

  public void warn(String msg, Object... arguments) {
    log(Log.WARN, msg, arguments);
  }

  @Override
  public void warn(String msg, Throwable t) {
    log(Log.WARN, msg, t);
  }
}
