/*
 * Reasons a YolooException carries, read back through its getErrorCode method.
 */
package com.milefen.gaming.toolbox;

public enum ErrorCodes {
  USER_NOT_LOGGED_IN,
}
