package com.albenex.pss.manager.auth;

/**
 * The user doesn't have the appropriate authorisation rights.
 */
public class NoAuthorisationError extends Error {
  private static final long serialVersionUID = 797800971102265662L;

  /**
   * An Error, so ordinary catch blocks for Exception do not catch it.
   */
  public NoAuthorisationError(String msg) {
    super(msg);
  }
}
