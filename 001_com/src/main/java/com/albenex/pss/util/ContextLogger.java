package com.albenex.pss.util;

/**
 * A logger that allows the log text to be organised by contexts
 */
public interface ContextLogger extends AutoCloseable
{
	/**
	 * Set the log context.
	 */
	public void setContext(String value);

	/**
	 * Flush any unreported issues
	 */
	public void flush();

	/**
	 * Close the logger
	 */
	@Override
	public void close();

	/**
	 * Log information.
	 */
	public void info(String name);

	/**
	 * Log a warning
	 */
	public void warn(String name);

	/**
	 * Log a warning
	 */
	public void warn(String name, Object... parameters);

	/**
	 * Log an error
	 */
	public void error(String name);

	/**
	 * Log an error
	 */
	public void error(String name, Object... parameters);

	/**
	 * Report an exception
	 */
	public void error(Throwable e);

	/**
	 * Report an exception with some supporting text
	 */
	public void error(Throwable e, String name, Object... parameters);
}
