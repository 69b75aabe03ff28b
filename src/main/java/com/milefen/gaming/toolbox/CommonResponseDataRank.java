package com.milefen.gaming.toolbox;

import java.util.List;

/** The data of a ranking reply: one user's score and rank, and a list's entries of the same shape. */
public class CommonResponseDataRank {
  private int userId;
  private int score;
  private int rank;
  private List<CommonResponseDataRank> list;

  public int getUserId() {
    return userId;
  }

  public int getScore() {
    return score;
  }

  public int getRank() {
    return rank;
  }

  public List<CommonResponseDataRank> getList() {
    return list;
  }
}
