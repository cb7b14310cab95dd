package com.albenex.codecserver;

/**
*   A simple logging API for client apps to plug in their own logging.
 */
public interface CodecServerLogger {
    public void info(final String msg);
    public void info(final String fmt, final Object... args);
    public void error(final String fmt, final Object... args);
    public void error(final Throwable t, final String fmt, final Object... args);
}
