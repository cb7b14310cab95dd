/*
 * Checked exception for ECMS settings generation that carries a reason code next to an optional
 * cause, so callers can branch on getReason instead of parsing a message.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

public class EcmsConfigGenerationException extends Exception {

  public enum EcmsConfigGenerationExceptionReason {
    NO_EMAPI_URL, USB_TRANSFER_DISABLED, ROOT_CERTIFICATE_FAILURE, CLIENT_CERTIFICATE_FAILURE
  }

  private static final long serialVersionUID = -7288170706533184196L;
  private final EcmsConfigGenerationExceptionReason reason;

  public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason, Throwable cause) {
    super(cause);
    this.reason = reason;
  }

  /**
   * Delegates with a null cause; Exception(Throwable) then also leaves the message null.
   */
  public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason) {
    this(reason, null);
  }

  public EcmsConfigGenerationExceptionReason getReason() {
    return reason;
  }
}
