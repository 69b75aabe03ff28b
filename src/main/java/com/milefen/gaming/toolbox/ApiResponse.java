package com.milefen.gaming.toolbox;

/** A service's reply: a code (0 on success), a message and the data. */
public class ApiResponse<T> {
  private int code;
  private String msg;
  private T data;

  public ApiResponse(int code, String msg, T data) {
    this.code = code;
    this.msg = msg;
    this.data = data;
  }

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  public T getData() {
    return data;
  }
}
