package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

/**
 * Indicates a user does not have permission to perform a certain operation.
 */
public class PermissionException extends ServerConnectionException {
  private static final long serialVersionUID = -52607213388786172L;

  public PermissionException(String msg) {
    // Always carries the permission error code, so callers can tell it apart from other connection
    // failures.
    super(ConErr.PERMISSION_ERROR, msg);
  }

  public PermissionException(String msg, Throwable cause) {
    super(ConErr.PERMISSION_ERROR, msg, cause);
  }
}
