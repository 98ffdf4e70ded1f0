/*
 * Holds one integer status and its message; setting only the status resets the message to empty.
 */
package com;

// 保存状态码和附带消息
public class StatusHolder {
  private int status = 0;
  private String message = "";

  public void setStatus(int status) {
    setStatusAndMessage(status, "");
  }

  public String getMessage() {
    return message;
  }

  public void setStatusAndMessage(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public int getStatus() {
    return status;
  }
}
