/*
 * Checked exception tagged with an ErrorCodes value, whose name also becomes its message.
 */
package com.milefen.gaming.toolbox;

public class YolooException extends Exception {
  private final ErrorCodes errorCode;

  public YolooException(ErrorCodes errorCode) {
    super(errorCode.name());
    this.errorCode = errorCode;
  }

  public ErrorCodes getErrorCode() {
    return errorCode;
  }
}
