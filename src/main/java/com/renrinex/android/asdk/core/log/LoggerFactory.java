/*
 * Acts as the central sink for loggers. dispatch first hands each entry to the registered callback
 * on the caller's thread, then queues a write of the same entry to a text file on a lazily created
 * shared handler. Nothing happens at all until setLoggedCallBack has stored a callback, and
 * initLogFactory must have set SAVE_FILE_PATH before queued writes run. The two convert methods
 * flatten throwables and formatted tuples into strings for DefaultLogger.
 */
package com.renrinex.android.asdk.core.log;

import Logs.Logger2;
import Logs.LogTuple;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.renrinex.android.asdk.base.ASDKPublic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.executor.HandlerHolder;

public class LoggerFactory implements ASDKPublic {

  public static LoggedCallBack callBack;
  public static String SAVE_FILE_PATH;

  public static void dispatch(int level, String tag, String msg) {
    if (null != callBack) {
      callBack.onCallBack(level, tag, msg);

      //写入文件
      Handler handler;
      // Locking on HandlerHolder.class makes concurrent first calls create the write handler only
      // once; later calls just read it.
      synchronized (HandlerHolder.class) {
        if (HandlerHolder.logWriteHandler == null) {
          HandlerHolder.logWriteHandler = HandlerHolder.createHandler(HandlerHolder.HandlerKind.LogWriteDBHandler);
        }
        handler = HandlerHolder.logWriteHandler;
      }
      // The write runs later on the handler, so the caller does not wait for file I/O, and the
      // callback sees each entry before it reaches the file.
      handler.post(() -> writeToFile(tag, level, msg));
    }
  }

  public static String convertThrowableToString(Throwable t) {
    if (t == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();

    if (!TextUtils.isEmpty(t.getMessage())) {
      sb.append("message: ").append(t.getMessage()).append("\n");
    }
    StackTraceElement[] stack = t.getStackTrace();
    // Caps the trace at 20 frames, so a throwable with 35 frames yields 20 tab-indented lines.
    // Null entries are skipped but still use up one of the 20 slots.
    for (int i = 0; i < stack.length && i < 20; i++) {
      if (stack[i] != null) {
        sb.append("\t\t").append(stack[i].toString()).append("\n");
      }
    }

    return sb.toString();
  }

  public static String convertTupleToStr(LogTuple logTuple) {
    if (logTuple == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(logTuple.message)) {
      sb.append(logTuple.message);
    }
    if (logTuple.throwable != null) {
      sb.append("\n").append(convertThrowableToString(logTuple.throwable));
    }
    return sb.toString();
  }

  public static Logger2 getLogger(String name) {
    return new DefaultLogger(name);
  }

  /**
   * 初始化日志类
   */
  public static void initLogFactory(Context context) {
    SAVE_FILE_PATH = context.getFilesDir().getAbsolutePath() + "";
    File f = new File(SAVE_FILE_PATH);
    if(!f.exists()) {
      f.mkdir();
    }
  }

  /**
   * 设置日志回调
   */
  public static void setLoggedCallBack(LoggedCallBack cb) {
    // A null argument is ignored, so once a callback is set it cannot be cleared here and dispatch
    // stays active.
    if (cb == null) return;

    callBack = cb;
  }

  /**
   * 写入文件
   */
  public static void writeToFile(String tag, int level, String msg) {
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);
      // The file is opened in append mode under a name built from the current date and hour, so
      // each clock hour gets its own file and entries within that hour accumulate in it.
      FileWriter writer = new FileWriter(SAVE_FILE_PATH + "/" + format.format(System.currentTimeMillis()) + ".txt", true);
      if (TextUtils.isEmpty(tag)) {
        SimpleDateFormat format2 = new SimpleDateFormat("", Locale.CHINA);
        writer.write(format2.format(System.currentTimeMillis()) + ":" + levelName(level) + "-" + msg + "\n");
      } else {
        SimpleDateFormat format2 = new SimpleDateFormat("", Locale.CHINA);
        writer.write(format2.format(System.currentTimeMillis()) + ":" + levelName(level) + "-" +  tag +" "+  msg + "\n");
      }
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static String levelName(int level) {
    switch (level) {
      case Log.VERBOSE:
        return "";
      case Log.DEBUG:
        return "";
      case Log.WARN:
        return "";
      case Log.ERROR:
        return "";
    }
    return "";
  }
}
