/*
 * A per-class logger that forwards messages, tagged with the class name, to one shared static
 * DebugLogger when the shared enabled flag is on.
 */
package com.trilead.ssh2.log;

import com.trilead.ssh2.DebugLogger;

public class Logger
{
	public static boolean enabled = false;
	public static DebugLogger logger = null;

	private String className;

	public final static Logger getLogger(Class<?> clazz)
	{
		return new Logger(clazz);
	}

	public Logger(Class<?> clazz)
	{
		className = clazz.getName();
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void log(int level, String message)
	{
		if(!enabled) return;
		// The shared field is read once, so a concurrent reset to null cannot fall between the
		// check and the call.
		DebugLogger target = logger;
		if (target == null)
			return;

		target.log(level, className, message);
	}
}
