package com.milefen.gaming;

/** Build-wide settings. The environment picks the services' default addresses. */
public class SdkConfig {
  public enum Environment {
    Dev,
    Release,
  }

  public static Environment environment = Environment.Release;
}
