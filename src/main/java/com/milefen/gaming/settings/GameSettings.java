package com.milefen.gaming.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The SDK's stored values, kept in SharedPreferences. GameSDK.init gives it its storage. */
public class GameSettings {
  private static final String PREFS = "milefen_game_settings";
  private static final String USER_ID = "user_id";
  private static final String BIRTHDAY = "birthday";
  private static final String USED_TIME = "used_time";
  private static final String PAY_AMOUNT = "pay_amount";

  private static GameSettings sInstance;
  private SharedPreferences prefs;

  public static synchronized GameSettings getInstance() {
    if (sInstance == null) {
      sInstance = new GameSettings();
    }
    return sInstance;
  }

  public void init(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** 0 means nobody is logged in. */
  public int getUserId() {
    return prefs.getInt(USER_ID, 0);
  }

  public void setUserId(int userId) {
    prefs.edit().putInt(USER_ID, userId).apply();
  }

  /** yyyyMMdd, or "" while the user is not verified. */
  public String getBirthday() {
    return prefs.getString(BIRTHDAY, "");
  }

  public void setBirthday(String birthday) {
    prefs.edit().putString(BIRTHDAY, birthday).apply();
  }

  /** Play time in milliseconds. */
  public Long getUsedTime() {
    return prefs.getLong(USED_TIME, 0L);
  }

  public void setUsedTime(Long usedTime) {
    prefs.edit().putLong(USED_TIME, usedTime).apply();
  }

  /** Total paid, in cents. */
  public int getPayAmount() {
    return prefs.getInt(PAY_AMOUNT, 0);
  }

  public void setPayAmount(int payAmount) {
    prefs.edit().putInt(PAY_AMOUNT, payAmount).apply();
  }

  /** Today as yyyy-MM-dd, the format of the holiday lists. */
  public String getToday() {
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
  }
}
