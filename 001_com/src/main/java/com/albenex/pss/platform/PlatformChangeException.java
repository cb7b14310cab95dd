/*
 * Checked exception that fails a platform change, built from either a message or an underlying
 * cause.
 */
package com.albenex.pss.platform;

public class PlatformChangeException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PlatformChangeException(String message)
  { super(message); }

  public PlatformChangeException(Throwable e)
  { super(e); }
}
