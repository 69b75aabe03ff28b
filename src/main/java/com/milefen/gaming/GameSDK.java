package com.milefen.gaming;

import android.content.Context;

import com.milefen.gaming.settings.GameSettings;

/** Entry point of the SDK. A game calls init first; the switches come from YolooConfig. */
public class GameSDK {
  public static void init(Context context) {
    GameSettings.getInstance().init(context);
  }

  public static boolean checkMode() {
    return isOn("check_mode");
  }

  public static boolean isOpenVerify() {
    return isOn("open_verify");
  }

  public static boolean isOpenIndulge() {
    return isOn("open_indulge");
  }

  public static boolean isTestIap() {
    return isOn("test_iap");
  }

  private static boolean isOn(String key) {
    return "true".equals(YolooConfig.getString(key, "false"));
  }
}
