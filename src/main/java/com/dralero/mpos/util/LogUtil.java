package com.dralero.mpos.util;

import android.util.Log;

/**
 * Writes to android.util.Log what is at or above the level set with setLevel (a Log priority).
 * A tag is a String or a Class, which logs under its simple name; LEVEL_OFF logs nothing.
 */
public class LogUtil {
  public static final int LEVEL_OFF = Log.ASSERT + 1;
  public static int currentLevel = Log.VERBOSE;

  public static void setLevel(int newLevel) {
    currentLevel = newLevel;
  }

  public static int getLevel() {
    return currentLevel;
  }

  public static void verbose(Object tag, String msg) {
    write(Log.VERBOSE, tag, msg);
  }

  public static void debug(Object tag, String msg) {
    write(Log.DEBUG, tag, msg);
  }

  public static void log(Object tag, String msg) {
    write(Log.DEBUG, tag, msg);
  }

  public static void print(String msg) {
    write(Log.DEBUG, "LogUtil", msg);
  }

  public static void info(Object tag, String msg) {
    write(Log.INFO, tag, msg);
  }

  public static void warn(Object tag, String msg) {
    write(Log.WARN, tag, msg);
  }

  public static void error(Object tag, String msg) {
    write(Log.ERROR, tag, msg);
  }

  private static void write(int priority, Object tag, String msg) {
    if (priority >= currentLevel) {
      String name = tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag);
      Log.println(priority, name, String.valueOf(msg));
    }
  }
}
