/*
 * Provides a static, process-wide logging gate that writes to Android's Log under the fixed tag
 * "BleLogger". The caller's own tag ends up in the message text.
 */
package com.ixreno.device;

import android.util.Log;

public abstract class BleLogger {

  public enum LogLevel {
    OFF,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    ALL
  }

  private static LogLevel level = LogLevel.INFO;

  public static void setLevel(LogLevel initialLevel) {
    level = initialLevel;
  }


  /**
   * Acts as an exact match, not a severity threshold, except when the level is ALL. With level
   * ERROR, ERROR messages print but FATAL and WARN do not, and OFF blocks everything.
   */
  private static boolean isEnabled(final LogLevel logLevel) {
    return level != LogLevel.OFF && (logLevel == level || level == LogLevel.ALL);
  }


  public static void logError(final LogLevel logLevel, final String tag, final Throwable any) {
    if (isEnabled(logLevel)) {
      Log.e("BleLogger", tag, any);
    }
  }

  /**
   * A ", " follows each info, so tag "Scan" with infos "a" and "b" logs "Scan : a, b, ".
   */
  public static void logInfo(final LogLevel logLevel, final String tag, final String... infos) {
    if (isEnabled(logLevel)) {
      final StringBuilder sb = new StringBuilder();
      sb.append(tag).append(" : ");
      for (String info : infos) {
        sb.append(info).append(", ");
      }
      Log.i("BleLogger", sb.toString());
    }
  }

  public static void logWarn(final LogLevel logLevel, final String tag, final String... infos) {
    if (isEnabled(logLevel)) {
      final StringBuilder sb = new StringBuilder();
      sb.append(tag).append(" : ");
      for (String info : infos) {
        sb.append(info).append(", ");
      }
      Log.w("BleLogger", sb.toString());
    }
  }

}
