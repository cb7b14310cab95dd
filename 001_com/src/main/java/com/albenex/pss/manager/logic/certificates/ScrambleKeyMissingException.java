package com.albenex.pss.manager.logic.certificates;

/**
 * Checked exception signalling that a scramble key is unavailable; it always carries a message and
 * a cause.
 */
public class ScrambleKeyMissingException extends Exception {
  private static final long serialVersionUID = 8597001446438228389L;

  public ScrambleKeyMissingException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
