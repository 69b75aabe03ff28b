/*
 * Null and zero-length strings count as empty; whitespace is content.
 */
package com.milefen.gaming.utils;

public class StringUtils {
  public static boolean isNotEmpty(String s) {
    return s != null && !s.isEmpty();
  }
}
