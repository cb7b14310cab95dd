/*
 * A message-only subtype of TransferAgentException, so handlers of the base type also catch it.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentUnauthorizedException extends TransferAgentException {

  private static final long serialVersionUID = -1953162398065838326L;

  public TransferAgentUnauthorizedException(String message) {
    super(message);
  }

}
