package com.albenex.pss.manager.model;

/**
 * A DeviceConstraintViolationException exception indicates that a constraint (limitation or restriction) on a related
 * Device object has been violated by a change in state (or expected state) of that device.
 */
public class DeviceConstraintViolationException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it.
   */
  private static final long serialVersionUID = 4394623616247573830L;

  public DeviceConstraintViolationException(String msg) {
    super(msg);
  }

  public DeviceConstraintViolationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
