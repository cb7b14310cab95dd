/*
 * Applies or clears a bandwidth limit by running one shell script with either a rate in kbit/s or
 * the word "reset" as its argument, and logs the outcome.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

class TrafficControl {

    private static Logger LOG = Log.makeLog();

    private final static String tc_configure = "/usr/bin/tc-configure.sh";
    private final static String tc_reset_command = "reset";

    /**
     * Returns the script's exit code, or -1 when it cannot be started or is interrupted;
     * synchronized so that two calls never run the script at the same time.
     */
    private static synchronized int configure(String arg) {
        try {
        	return ProcessUtils.execForeground(ProcessCommand.withArgs(tc_configure, arg));
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to run configure-tc.sh " + arg, e);
            return (-1);
        }
    }

    static void limit(long kbits) {
        if (configure(Long.toString(kbits)) == 0)
            LOG.info("rate limited to " + kbits + "kbits/s");
        else
            LOG.error("failed to set bandwidth limit");
    }

    static void reset() {
        if (configure(tc_reset_command) == 0)
            LOG.info("reset bandwidth limit");
        else
            LOG.error("failed to reset bandwidth limit");
    }
}
