/*
 * Wraps android.util.Log with one fixed tag per instance, so callers pass only the message.
 */
package com.milefen.gaming.utils;

import android.util.Log;

/** Tagged logging over android.util.Log. */
public class Logger {
  private final String tag;

  public Logger(String tag) {
    this.tag = tag;
  }

  public void infoLog(String msg) {
    Log.i(tag, msg);
  }

  /**
   * String.format runs before Log.d whether or not debug output is enabled.
   */
  public void debugLog(String format, Object... args) {
    Log.d(tag, String.format(format, args));
  }

  public boolean isLoggable() {
    return Log.isLoggable(tag, Log.DEBUG);
  }
}
