/*
 * Detects at class load whether a JUnit runner started the JVM or a JDWP debugging agent is
 * attached.
 */
package com.albenex.pss.user.importer.tool.util.log;

import java.lang.management.ManagementFactory;

public class RunEnvironment {
    public static final boolean RUNNING_IN_JUNIT;
    public static final boolean RUNNING_IN_DEBUGGER;
    static {
        final Error tmpError = new Error();
        // This is the bottom frame of the loading thread's stack.
        final StackTraceElement el = tmpError.getStackTrace()[tmpError.getStackTrace().length - 1];
        RUNNING_IN_JUNIT = el.getClassName().contains("junit");

        RUNNING_IN_DEBUGGER = (ManagementFactory.getRuntimeMXBean().getInputArguments()).toString().contains("jdwp");
    }
}
