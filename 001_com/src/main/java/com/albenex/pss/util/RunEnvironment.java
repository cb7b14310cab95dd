/*
 * Works out once, at class load, whether the JVM is running tests and whether a debugging agent
 * was requested, exposing both as constants.
 */
package com.albenex.pss.util;

import java.lang.management.ManagementFactory;

public class RunEnvironment
{
	public static final boolean RUNNING_IN_JUNIT;

	public static final boolean RUNNING_IN_DEBUGGER;

	static
	{
		// The last frame of a freshly created stack trace is the bottom of the thread running this
		// initializer, usually the launcher's entry class; its name is matched against runner
		// package fragments such as "maven.surefire".
		Error tmpError = new Error();
		String runner = tmpError.getStackTrace()[tmpError.getStackTrace().length - 1].getClassName();

		RUNNING_IN_JUNIT = ideOrAntJunitRunner(runner) ||
			mavenUnitTestRunnerPlugin(runner) ||
			mavenIntegrationTestRunnerPlugin(runner);


		// The JVM input arguments, such as an -agentlib:jdwp option, are joined into one list
		// string and searched for "jdwp".
		RUNNING_IN_DEBUGGER = (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0);
	}

	private static boolean ideOrAntJunitRunner(String className)
	{
		return className.contains("junit");
	}

	private static boolean mavenUnitTestRunnerPlugin(String className)
	{
		return className.contains("maven.surefire");
	}

	private static boolean mavenIntegrationTestRunnerPlugin(String className)
	{
		return className.contains("maven.failsafe");
	}
}
