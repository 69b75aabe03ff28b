package com.milefen.gaming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values delivered by the SDK's remote configuration. The delivering side calls setString; the
 * SDK reads them with getString.
 */
public class YolooConfig {
  private static final Map<String, String> values = new ConcurrentHashMap<>();

  public static String getString(String key, String defaultValue) {
    String value = values.get(key);
    return value != null ? value : defaultValue;
  }

  public static void setString(String key, String value) {
    values.put(key, value);
  }
}
