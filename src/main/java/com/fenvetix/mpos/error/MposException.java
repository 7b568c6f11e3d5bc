/*
 * Checked exception that pairs a message with an error code; the only constructor sets both, so
 * the field defaults are always overwritten.
 */
package com.fenvetix.mpos.error;

public class MposException extends Exception {

  public MposException(String msg, String errorCode) {
    super(msg);
    this.errorCode = errorCode;
    this.errorMessage = msg;
  }

  private String errorCode = "0";
  private String errorMessage = "";

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
