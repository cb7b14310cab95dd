/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.albenex.pss.manager.logic.device;

public class DeviceLicenceException extends Exception {

  private static final long serialVersionUID = -7570150982507969382L;

  public DeviceLicenceException(String message) {
      super(message);
  }
}
