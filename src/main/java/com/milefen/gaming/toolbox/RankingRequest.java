package com.milefen.gaming.toolbox;

import android.content.Context;

import com.milefen.gaming.settings.GameSettings;

/**
 * A ranking call for the logged-in user. Gson writes every field into a POST's body, so the
 * Context is not kept.
 */
public class RankingRequest {
  private int userId;
  private String key;
  private int score;
  private String rankKey;
  private int rankIndex;
  private long ts;

  public RankingRequest(Context context) {
    this.userId = GameSettings.getInstance().getUserId();
  }

  /** Stamps the request with the time it is sent. */
  public void prepare() {
    this.ts = System.currentTimeMillis();
  }

  public int getUid() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public String getKey() {
    return key;
  }

  public void setAccessKey(String accessKey) {
    this.key = accessKey;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public void setRankKey(String rankKey) {
    this.rankKey = rankKey;
  }

  public void setRankIndex(int rankIndex) {
    this.rankIndex = rankIndex;
  }
}
