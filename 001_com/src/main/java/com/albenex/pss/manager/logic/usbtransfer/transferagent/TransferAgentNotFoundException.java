/*
 * Signals that no stored USB transfer agent matches an id, and is caught by handlers of
 * TransferAgentException.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentNotFoundException extends TransferAgentException{

  private static final long serialVersionUID = -3182294464910205417L;

  public TransferAgentNotFoundException(String message) {
    super(message);
  }

}
